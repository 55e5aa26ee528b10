/*
 * Fetches the delivery-time estimate for a postcode and shows it in the speed layout. The request
 * body needs the profile, its customer category and the stored user's store id to be non-null, or
 * !! throws before anything is sent. A response with data is kept in mSpeedData and drives the
 * layout text. Otherwise nothing changes.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.insurance.SpeedLayout
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.SlaBody
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.ids.R.id as ViewIds
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal suspend fun requestSpeedData(fragment:LabelOrderFragment,postCode: String) {
  val slaBodyRes = Retrofit.Builder()
    .client(OKHttpWrapper.getClientInstance())
    .addConverterFactory(GsonConverterFactory.create())
    .baseUrl(fetchCallUrl())
    .build()
    .create(TaskService::class.java)
    .getSpeedSla(
      SlaBody(
        fragment.mUserProfile!!.customer_type_category!!,
        fragment.mUserProfile!!.client_id,
        UserDataServiceFileImpl.instance!!.userInfo!!.store_id!!,
        postCode
      )
    )
    .awaitFlashResponse()
  slaBodyRes?.data?.let {
    fragment.mSpeedData = it
    // The text is the estimate label, a space, the finish-time text and a newline, followed by the
    // cut-off text formatted into speed_cut_time_text.
    fragment.requireView().findViewById<SpeedLayout>(ViewIds._speed_layout).setSla(
      fragment.getString(R.string.estimated_delivery_time) + " " + it.theoretical_finished_at_text + "\n" + String.format(
        fragment.getString(R.string.speed_cut_time_text), it.speed_cut_time_text
      )
    )
  }
}
