/*
 * Pick detail screen whose actions read the shared pickup state kept on PickupActivity and open
 * follow-up fragments for a result. When that state is missing, or the host is not a
 * PickupActivity, no fragment is opened.
 */
package com.velmebex.express.pickup.type1

import com.velmebex.express.bigbar.NoTaskFillFragment
import com.velmebex.express.pickup.BasePickDetailFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.PickupListFragment
import com.velmebex.express.pickup.UnPickupFragment
import com.velmebex.express.pickup.fill.TaskNewFillFragment

/**
 * description：提货详情
 */
class PickDetailFragment : BasePickDetailFragment() {
    override fun toDisplayPickupList() {
        super.toDisplayPickupList()
        (_mActivity as? PickupActivity)?.let {
            it.mPickupDetail?.also {
                // The list opens only when mPickupDetail is set; 1022 and 1023 are the request
                // codes for the two lists.
                startForResult(PickupListFragment(), 1022)
            }
        }
    }

    override fun toDisplayUnPickList() {
        super.toDisplayUnPickList()

        (_mActivity as? PickupActivity)?.let {
            it.mPickupDetail?.also {
                startForResult(UnPickupFragment(), 1023)
            }
        }
    }

    override fun toPickupParcel() {
        if ((_mActivity as? PickupActivity)?.mPickupDetail != null) {
            // Opens the new fill page when the task may start and has no uncollected parcels, or
            // when it is convertible; for example, start_enabled true with 3 uncollected parcels
            // falls through to the checks below.
            if (((_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled == true && (_mActivity as? PickupActivity)?.mPickupDetail!!.not_collected_parcel_number == 0) || ((_mActivity as? PickupActivity)?.mPickTaskDetail?.convert_enabled == true)) {
                startForResult(TaskNewFillFragment(), REQUEST_CODE_FILL_ORDER)
            } else if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.id == -1) {
                startForResult(NoTaskFillFragment(), REQUEST_CODE_FILL_ORDER)
            } else {
                startForResult(UnPickupFragment(), 1023)
            }
        }
    }
}
