/*
 * Fetches the insurance tip list for the user's client_id through a freshly built Retrofit service
 * and stores it in mInsureList.
 */
package com.velmebex.express.pickup.fill

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.task.TaskService
import retrofit2.Retrofit

suspend fun BaseFillFragment.loadPromoteList() {
    val data = Retrofit.Builder()
        .client(OKHttpWrapper.getClientInstance())
        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
        .baseUrl(fetchCallUrl())
        .build()
        .create(TaskService::class.java)
        .getInsureTipList(mUserProfile!!.client_id).awaitFlashResponse()
    // A null response or null data leaves the previous mInsureList unchanged.
    data?.data?.let { data ->
        mInsureList = data.content_list
    }
}
