/*
 * Maps the same-province answer onto the request body, left to 1 and right to 0. Either way, it
 * then submits the order with the same loading dialog.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog

class SameProvinceDialogListener(private val fragment:LabelOrderFragment,private val quickBody: QuickBody,private val loadingDialog: LoadingDialog):
  HintDialog.ButtonClickListener {
  override fun leftClick() {
    quickBody.same_province_v2 = 1
    fragment.submitOrderId(loadingDialog, quickBody)
  }

  override fun rightClick() {
    quickBody.same_province_v2 = 0
    fragment.submitOrderId(loadingDialog, quickBody)
  }
}
