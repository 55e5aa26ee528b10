/*
 * A generic host whose root fragment is chosen by the launching Intent. FRAGMENT_KEY names an
 * ExpressFragment class that is instantiated by reflection, and the Bundle under PARAMS_KEY
 * becomes its arguments. Touch events are offered to the top ExpressFragment first, and dark
 * status-bar icons are requested before creation continues.
 */
package com.velmebex.core.activity

import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.velmebex.core.fragment.ExpressFragment

open class ShellActivity : BaseActivity() {
    override fun setRootFragment(): ExpressFragment {
        val className = intent.getStringExtra(FRAGMENT_KEY)
        if (className.isNullOrEmpty()) {
            // A missing or empty class name stops creation with an exception.
            throw RuntimeException("fragment class must not nul")
        }
        // The class needs a public no-arg constructor, and the cast throws if it is not an
        // ExpressFragment.
        val fragment = Class.forName(className).newInstance()
        val fragmentCls = fragment as ExpressFragment
        intent.getBundleExtra(PARAMS_KEY)?.let { fragmentCls.arguments = it }

        return fragmentCls
    }

    companion object {
        const val FRAGMENT_KEY = "fragment_class_name"
        const val PARAMS_KEY = "params"
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Normal dispatch is skipped only when the top fragment reports that it consumed the
        // event.
        if((getTopFragment() as? ExpressFragment)?.dispatchTouchEvent(ev) == true) return true
        return super.dispatchTouchEvent(ev)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // 设置状态栏图标变成黑色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This is set before super.onCreate, so the flag is in place before the root fragment
            // is loaded, and only on API 23 and above.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        super.onCreate(savedInstanceState)
    }

}
