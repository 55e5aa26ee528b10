/*
 * After each parcel is printed, this print action removes its fragment at once if the fragment is
 * in estimate mode; otherwise it does nothing after printing.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.express.print.PrintT3Impl
import com.velmebex.express.task.data.ParcelData

class PrintEstimateRemover(private val fragment: DeviceLabelOrderFragment, tvMiddle: String) :
    PrintT3Impl(fragment, tvMiddle) {
    override suspend fun afterPrint(data: ParcelData, isLast: Boolean) {
        if (fragment.isEstimate) {
            fragment.fragmentManager?.beginTransaction()?.remove(fragment)
                ?.commitNowAllowingStateLoss()
        }

    }
}
