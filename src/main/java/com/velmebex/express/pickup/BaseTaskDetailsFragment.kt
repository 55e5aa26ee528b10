package com.velmebex.express.pickup

import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.authentication.AuthenticationConfirmFragment
import com.velmebex.express.authentication.AuthenticationService
import com.velmebex.express.core.flashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DateUtils2
import com.velmebex.widget.countdown.ContactCountDownView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.yokeyword.fragmentation.SupportFragment
import retrofit2.Retrofit

open class BaseTaskDetailsFragment : SupportFragment() {

    private suspend fun updateContactCountdown(
        pickupData: PickupData,
        newPickupData: PickupData = pickupData
    ) {
        // 判断下联系倒计时控件 是否应该显示的
        val recentCallStartAt =
            withContext(Dispatchers.Default) {
                val queryItemsByTicketId =
                    flashAppDatabase.flashContactsDao().queryItemsByTicketId(
                        DateUtils2.todayMilles / 1000, pickupData.id
                    )
                val callItemList =
                    if (pickupData.state == 2) {
                        // In state 2, only calls that started before newPickupData.finished_at
                        // count.
                        queryItemsByTicketId.filter { it.start_time < newPickupData.finished_at }
                    } else {
                        queryItemsByTicketId
                    }
                // Only the first returned row is checked; later rows are ignored even if they
                // would qualify.
                val firstItemOrNull = callItemList.firstOrNull()
                firstItemOrNull?.run {
                    // A call counts only if it lasted at least 6, or if duration is 0 and
                    // diabolo_duration is at least 10; otherwise no recent call is reported.
                    if (duration >= 6 || (duration == 0L && diabolo_duration >= 10)) {
                        start_time
                    } else {
                        null
                    }
                }
            }

        // The countdown is hidden only in state 0 with no qualifying call; every other state
        // starts it.
        if (pickupData.state == 0 && recentCallStartAt == null) {
            view?.findViewById<ContactCountDownView>(R.id.pickupContactCountdown)
                ?.stopCountDown()
            view?.findViewById<ContactCountDownView>(R.id.pickupContactCountdown)
                ?.visibility = View.GONE
        } else {
            view?.findViewById<ContactCountDownView>(R.id.pickupContactCountdown)
                ?.startCountDown(
                    System.currentTimeMillis(),
                    pickupData.communicationTimeoutAt!!,
                    recentCallStartAt
                )
        }
    }

    private inner class AuthCheckClickListener : View.OnClickListener {

        override fun onClick(view: View) {
            val userData = UserDataServiceFileImpl.getInstance().userInfo
            // A null user is not blocked here; only a user that is known not to be a courier gets
            // the toast.
            if (userData?.isCourier()?.not() == true) {
                val tip = getString(R.string.please_contact_ms_deal_with)
               Toast.makeText(requireActivity(), tip, Toast.LENGTH_SHORT).apply { show() }
                return
            }
            lifecycleScope.launchWhenCreated {
                val authenticationService = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.t.a.a.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(AuthenticationService::class.java)
                val confirmInfoResponse =
                    authenticationService.getCustomerInfo(
                        ((_mActivity as? PickupActivity)?.mPickTaskDetail?.client_id)!!.toString()
                    ).awaitFlashResponse()
                // With no customer data, authentication pickup opens without data. Whitelisted
                // customers skip to pickup details. Everyone else must confirm first, and approval
                // passes the fetched data on.
                if (confirmInfoResponse?.data == null) {
                    toAuthenticationPickUp()
                } else {
                    confirmInfoResponse.data?.apply {
                        if (this.in_white_list) {
                            toPickDetail()
                        } else {
                            start(AuthenticationConfirmFragment(object : ConfirmListener {
                                override fun confirmApprove() {
                                    toAuthenticationPickUp(mData!!)
                                }

                            }).also { it.mData = this })
                        }
                    }

                }
            }


        }
    }
}
