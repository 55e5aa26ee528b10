/*
 * Handles the outcome of the authentication check for a pickup task. The callback is invoked with
 * true when the courier is authenticated. If authenticated and thisApply allows rewriting, it
 * sends a new approve record request and stores the returned id on the host PickupActivity's task
 * detail. If authenticated but rewriting is not allowed, it stores data's existing id instead.
 * Both authenticated paths set the id before calling toPickDetail. When not authenticated, it
 * opens the authentication pickup screen.
 */
package com.velmebex.express.pickup

import androidx.lifecycle.lifecycleScope

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.authentication.ApproveBody
import com.velmebex.express.authentication.AuthenticationService
import com.velmebex.express.authentication.data.AuthenticationData

import retrofit2.Retrofit

/**
 * 审核的视图的回调
 */
class ApproveResultCallback(
    val thisApply: AuthenticationData,
    val data: AuthenticationData,
    val fragment: BaseTaskDetailsFragment
) : (Boolean) -> Unit {
    override fun invoke(isAuth: Boolean) {
        if (isAuth && thisApply.rewrite_enable) { // 可以重写的
            // The coroutine runs in the fragment's lifecycle scope, so it waits until the
            // lifecycle is at least CREATED and is cancelled when that lifecycle is destroyed.
            fragment.lifecycleScope.launchWhenCreated {
                val id = fragment.pickupData?.client_id
                // A new Retrofit client is built on every call, using the base URL from
                // fetchCallUrl(). The body sends the pickup client id, which is null if pickupData
                // is null. It sends 1 if country_code contains TH in any case, otherwise 2. It
                // sends only the first image's object key, so an empty images_list throws here.
                // The last value sent is 3.
                val approveRecord = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(AuthenticationService::class.java)
                    .approveRecord(
                        ApproveBody(
                            id,
                            if (thisApply.country_code.contains("TH", true)) 1 else 2,
                            arrayListOf(thisApply.images_list[0].object_key),
                            3
                        )
                    )
                    .awaitFlashResponse()
                // On a null result, nothing follows: no id is stored and there is no navigation.
                approveRecord?.let {
                    val id = it.data.id
                    (fragment._mActivity as? PickupActivity)?.let { act ->
                        act.mPickTaskDetail?.pickup_approve_record_id = id
                    }
                    fragment.toPickDetail()
                }
            }
        } else if (isAuth && !thisApply.rewrite_enable) { // 不允许重写的，使用已有的认证记录
            // The id is only stored when the host is a PickupActivity, but navigation happens
            // either way.
            val id = data.id
            if (fragment._mActivity is PickupActivity) {
                val act: PickupActivity = this.fragment._mActivity as PickupActivity
                act.mPickTaskDetail?.pickup_approve_record_id = id
            }
            fragment.toPickDetail()
        } else {
            fragment.toAuthenticationPickUp()
        }
    }
}
