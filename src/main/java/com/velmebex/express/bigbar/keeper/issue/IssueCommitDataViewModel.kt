/*
 * Carries one parcel issue's data between screens as LiveData: order id, destination phone, chosen
 * and rejection reasons, the flag-reason result, and whether an upload view shows, which starts as
 * true.
 */
package com.velmebex.express.bigbar.keeper.issue

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.parcel.data.FlagReasonReturn

class IssueCommitDataViewModel : ViewModel() {
    val mOrderId = MutableLiveData<String>()
    val mDstPhone = MutableLiveData<String>()
    val mReason = MutableLiveData<ConfigItem>()
    val mRejectReason = MutableLiveData<ConfigItem>()
    val mIsShowUploadView = MutableLiveData<Boolean>(true)
    val mParcelFlagReason = MutableLiveData<FlagReasonReturn>()
}
