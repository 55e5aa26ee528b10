/*
 * Sends each activity result to the earliest-registered ResultInterceptor that claims its request
 * code, and still passes every result to the base fragment.
 */
package com.velmebex.express.base

import android.content.Intent
import com.velmebex.core.fragment.BaseTabFragment

abstract class InterceptingFragment : BaseTabFragment() {
    /**
     * Registration order matters, because an earlier interceptor hides later ones that share a
     * code.
     */
    val mInterceptor : MutableList<ResultInterceptor> = ArrayList()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // the first interceptor registered for this request code handles the result
        val interceptor = mInterceptor.find { it.requestCodes.contains(requestCode) }
        interceptor?.dealWith(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

}
