/*
 * When the finger lifts and the user has beneficiary enabled, opens AddInsuranceFragment with the
 * profile for result 1005 and consumes the touch. A null profile counts as not enabled.
 */
package com.velmebex.express.bigbar.courier

import android.view.MotionEvent
import android.view.View
import com.velmebex.express.pickup.applyinsurance.AddInsuranceFragment

internal class InsuranceTouchListenerAlt(private val fragment: LabelOrderFragment) :
  View.OnTouchListener {
  override fun onTouch(v: View?, items: MotionEvent?): Boolean {
    // Every other action, and a lift by a user without beneficiary enabled, falls through and
    // returns false.
    when (items!!.action) {
      MotionEvent.ACTION_UP -> if (fragment.mUserProfile?.beneficiary_enabled == true) {
        val intent = AddInsuranceFragment()
        intent.mCustomerInfo = fragment.mUserProfile
        fragment.startForResult(intent, 1005)
        return true
      }
    }
    return false
  }
}
