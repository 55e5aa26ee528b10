/*
 * Routes a page-status click by fragment.pageStatus: 1 starts a new print, 2 asks before
 * reprinting, and other values do nothing.
 */
package com.velmebex.express.pickup.fill

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.print.PrintActionImpl
import com.velmebex.express.task.data.ParcelData

class PageStatusClickListener(private val fragment: BaseFillFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        when(fragment.pageStatus) {
            1 -> {  // 未打印
                // Needs mParcelData to be non-null; the action is kept in mPrintAction so the
                // reprint dialog reuses it.
                fragment.mPrintAction = object : PrintActionImpl(fragment, fragment.mParcelData!!) {
                    override suspend fun afterPrint(data: ParcelData, printed: Boolean) {
                        super.afterPrint(data, printed)
                        // The next click then goes to the reprint prompt.
                        fragment.pageStatus = 2
                    }
                }
                fragment.lifecycleScope.launchWhenCreated {
                    fragment.mPrintAction?.printWrapper()
                }
            }
            2 -> {  // 已打印
                fragment.hintPrintAgain()
            }
        }
    }
}
