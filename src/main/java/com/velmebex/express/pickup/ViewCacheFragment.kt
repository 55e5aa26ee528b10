/*
 * Adds no behaviour of its own: view preparation is empty, and onDestroyView only calls through to
 * LoggingFragment.
 */
package com.velmebex.express.pickup

import android.os.Bundle
import android.view.View
import com.velmebex.express.base.LoggingFragment

 class ViewCacheFragment: LoggingFragment(){
     override fun onViewPrepared(
         view: View?,
         savedInstanceState: Bundle?
     ) {

     }

     override fun onDestroyView() {
         super.onDestroyView()
     }


}
