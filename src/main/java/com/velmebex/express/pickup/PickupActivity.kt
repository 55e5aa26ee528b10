/*
 * Hosts the pickup flow and holds the task and detail data its screens share as public mutable
 * fields. It works out which parcel size limits apply, and whether the speed option is shown, from
 * whichever of those fields are set.
 */
package com.velmebex.express.pickup

import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.PickupDetailData
import com.velmebex.express.task.data.Type6PickDetail
import com.velmebex.express.task.data.TypeFivePickupDetailData
import com.velmebex.express.task.data.TypeFourPickDetail
import com.velmebex.parcel.limit.DefaultParcelLimits
import com.velmebex.parcel.limit.ParcelLimits

class PickupActivity : CourierShellActivity() {

    var mPickTaskDetail: PickupData? = null

    var mQuickPickupDetail: PickupDetailData? = null
    var mPickupDetail: PickupDetailData? = null

    var mType6PickDetail: Type6PickDetail? = null

    var mPickGetFinishTask: Boolean? = null

    var mTypeFourPickDetail: TypeFourPickDetail? = null

    var mTypeFivePickDetail: TypeFivePickupDetailData? = null

    /**
     * The full pickup detail wins over the quick pickup detail. If neither has profile_info, the
     * built-in DefaultParcelLimits apply.
     */
    fun resolveSizeChecker(): ParcelLimits = when {
        mPickupDetail?.profile_info != null -> mPickupDetail!!.profile_info!!
        mQuickPickupDetail?.profile_info != null -> mQuickPickupDetail!!.profile_info!!
        else -> DefaultParcelLimits
    }

    fun isShowSpeed(): Boolean {
        // False when there is no task detail or its speed_enabled is null.
        return mPickTaskDetail?.speed_enabled ?: false
    }
}
