/*
 * Does the same touch handling as InsuranceTouchListenerAlt: a lift by a beneficiary-enabled user
 * pushes AddInsuranceFragment for result 1005, carrying the user profile.
 */
package com.velmebex.express.bigbar.courier

import android.view.MotionEvent
import android.view.View
import com.velmebex.express.pickup.applyinsurance.AddInsuranceFragment

class LabelOrderInsuranceTouchListener(private val fragment: LabelOrderFragment) :
  View.OnTouchListener {
  override fun onTouch(v: View?, items: MotionEvent?): Boolean {
    when (items!!.action) {
      MotionEvent.ACTION_UP -> if (fragment.mUserProfile?.beneficiary_enabled == true) {
        val addInsuranceFragment =
          AddInsuranceFragment()
        addInsuranceFragment.mCustomerInfo = fragment.mUserProfile
        fragment.startForResult(addInsuranceFragment, 1005)
        return true
      }
    }
    // Returning false for down, move or unqualified lifts lets the view keep its default touch
    // handling.
    return false
  }
}
