package com.velmebex.express.pickup.type6

import com.velmebex.express.bigbar.NoTaskFillFragment
import com.velmebex.express.pickup.BasePickDetailFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.PickupListFragment
import com.velmebex.express.pickup.UnPickupFragment
import com.velmebex.express.pickup.fill.TaskNewFillFragment

/**
 * Each pickup action opens its screen only after the host PickupActivity has mPickupDetail.
 * Otherwise it does nothing.
 */
class T6PickDetailFragment : BasePickDetailFragment() {

    override fun toDisplayPickupList() {
        super.toDisplayPickupList()
        (_mActivity as? PickupActivity)?.let {
            if (it.mPickupDetail != null) {
                startForResult(PickupListFragment(), 1022)
            }

        }
    }

    override fun toDisplayUnPickList() {
        super.toDisplayUnPickList()
        (_mActivity as? PickupActivity)?.let {
            if (it.mPickupDetail != null) {
                startForResult(UnPickupFragment(), 1023)
            }

        }
    }

    /**
     * Checks run in order. First, start enabled with zero uncollected parcels opens the fill
     * screen. Next, convert enabled also opens the fill screen. Then task id -1 opens the no-task
     * fill screen. Anything else opens the unpicked list. Unlike the other two actions, super is
     * not called.
     */
    override fun toPickupParcel() {
        (_mActivity as? PickupActivity)?.let {
            if (it.mPickupDetail != null) {
                if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled
                        == true && (_mActivity as? PickupActivity)?.mPickupDetail!!.not_collected_parcel_number == 0) {
                    startForResult(TaskNewFillFragment(), 1021)
                } else {
                    if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.convert_enabled == true) {
                        startForResult(TaskNewFillFragment(), 1021)
                    } else {
                        if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.id == -1) {
                            startForResult(NoTaskFillFragment(), 1021)
                        } else startForResult(UnPickupFragment(), 1023)
                    }

                }
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
