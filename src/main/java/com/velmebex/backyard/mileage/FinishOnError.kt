/*
 * Closes the host activity on a mileage-info error, ignoring the throwable.
 */
package com.velmebex.backyard.mileage

class FinishOnError(val handler : MileInfoResultHandler) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        handler.fragment._mActivity.finish()
    }

}
