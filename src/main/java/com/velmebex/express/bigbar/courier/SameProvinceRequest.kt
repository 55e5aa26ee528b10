/*
 * Before a quick-pick order is created, asks the server whether the same-province flag must come
 * from the user. It builds a one-off Retrofit ParcelService, awaits quickPickCreateBefore, and
 * then closes the loading dialog. After that it either shows a yes/no hint dialog whose listener
 * sets the flag and submits, or submits at once with the server's value.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal suspend fun sameProvinceRequest(fragment:LabelOrderFragment,quickBody: QuickBody,loadingDialog: LoadingDialog) {
  val createResponse = Retrofit.Builder()
    .client(OKHttpWrapper.getClientInstance())
    .addConverterFactory(GsonConverterFactory.create())
    .baseUrl(fetchCallUrl())
    .build()
    .create(ParcelService::class.java)
    .quickPickCreateBefore(quickBody)
    .awaitFlashResponse()
  loadingDialog.dismiss()
  // The server either asks the user about same-province delivery or supplies the value itself
  if (createResponse?.data?.show_msg == true) {
    val hintDialog =
      HintDialog(fragment.requireActivity())
    hintDialog.setMessage(fragment.getString(R.string.is_the_senders_and_the_consignee))
    hintDialog.setButtonMessage(fragment.getString(R.string.yes), fragment.getString(R.string.no))
    hintDialog.setListener(SameProvinceDialogListener(fragment,quickBody,loadingDialog))
    hintDialog.show()
  } else {
    // For example, a null response submits with same_province_v2 = 0.
    quickBody.same_province_v2 = createResponse?.data?.same_province_v2 ?: 0
    fragment.submitOrderId(loadingDialog, quickBody)
  }
}
