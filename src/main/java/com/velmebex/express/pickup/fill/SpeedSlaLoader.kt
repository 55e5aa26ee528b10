/*
 * Requests the delivery SLA for the profile, store and receiver postal code, keeps it in
 * mSpeedData and shows it in the speed layout.
 */
package com.velmebex.express.pickup.fill

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.insurance.SpeedLayout
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.SlaBody
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.courier.R.id as ViewIds
import retrofit2.Retrofit

suspend fun BaseFillFragment.loadSpeedSla() {
    // Each !! below throws if the profile, its category, the user info, its store_id or the
    // receiver address is missing.
    val data = Retrofit.Builder()
        .client(OKHttpWrapper.getClientInstance())
        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
        .baseUrl(fetchCallUrl())
        .build()
        .create(TaskService::class.java)
        .getSpeedSla(SlaBody(
            mUserProfile!!.customer_type_category!!,
            mUserProfile!!.client_id,
            UserDataServiceFileImpl.instance!!.getUserInfo()!!.store_id!!,
            mReceiverAddressData!!.postal_code
        )).awaitFlashResponse()
    data?.data?.let { data ->
        mSpeedData = data
        // Needs the fragment view; the text is the estimate label, a space, the finish time, a
        // newline, then the cut-time string formatted with speed_cut_time_text.
        view!!.findViewById<SpeedLayout>(ViewIds._speed_layout).setSla(
            getString(R.string.estimated_delivery_time) + " " + data.theoretical_finished_at_text + "\n" + String.format(
                getString(R.string.speed_cut_time_text), data.speed_cut_time_text
            ))
    }
}
