/*
 * Hosts one root fragment in the android.R.id.content container of a fragmentation
 * SupportActivity, with the locale from LocaleHelper applied to the base context before attaching.
 * Subclasses supply the fragment through setRootFragment. On a fresh create, initContainer either
 * swaps an existing SupportFragment in the container for a new root or loads the root, and it
 * finishes the activity when there is none.
 */
package com.velmebex.core.activity

import android.content.Context
import android.os.Bundle
import com.velmebex.core.fragment.ExpressFragment
import com.velmebex.locale.LocaleHelper
import me.yokeyword.fragmentation.SupportActivity
import me.yokeyword.fragmentation.SupportFragment

open class BaseActivity : SupportActivity() {

    /**
     * 注入本地化
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(getNewBase(newBase))
    }

    /**
     * Returns null by default, which makes loadRootFragment finish the activity, so any subclass
     * that shows content must override it.
     */
    protected open fun setRootFragment():ExpressFragment?{
        return null

    }

    open  fun getNewBase(newBase:Context):Context?{
        return LocaleHelper.setLocal(newBase, LocaleHelper.getLocal())
    }

    open fun initContainer(savedInstanceState: Bundle?) {

        val fragment = supportFragmentManager.findFragmentById(android.R.id.content)

        if (fragment is SupportFragment) {
            // The false argument replaces the fragment without adding it to the back stack.
            fragment.replaceFragment(setRootFragment(),false)
            return
        }
        if (savedInstanceState == null) {
            loadRootFragment()
        }
    }


    open fun loadRootFragment(){
        // The elvis return ends the activity when no root fragment is supplied.
        val rootFragment = setRootFragment()?:return finish()
         loadRootFragment(android.R.id.content,rootFragment)


    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance returns here, so initContainer only runs on a first create.
        if(savedInstanceState!=null)return

        initContainer(savedInstanceState)

    }
    override fun onDestroy() {
        super.onDestroy()
        System.gc()
        System.runFinalization()
    }

}
