/*
 * Type-six version of the pickup detail screen. Based on the PickupActivity's task state, it sends
 * the pickup-list, unpicked-list and pickup actions to type-six screens. It also loads type-six
 * detail after the base detail and finishes the task through Type6Service. Each action does
 * nothing unless the host is a PickupActivity whose mPickupDetail is set.
 */
package com.velmebex.express.pickup.type6

import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.NoTaskFillFragment
import com.velmebex.express.pickup.BasePickDetailFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.PickupListFragment
import com.velmebex.express.pickup.UnPickupFragment
import com.velmebex.express.pickup.fill.TaskNewFillFragment
import com.velmebex.express.pickup.type6.scan.T6BigCustPickupFragment
import com.velmebex.express.task.Type6Service
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class T6PickDetailFragment : BasePickDetailFragment() {

    override fun toDisplayPickupList() {
        super.toDisplayPickupList()
        (_mActivity as? PickupActivity)?.let {
            if (it.mPickupDetail != null) {
                // Request code 1022. mPickTaskDetail must be non-null here as well, or the !!
                // throws.
                startForResult(T6PickupListFragment().apply { mPickUpId = it.mPickTaskDetail!!.id.toString() }, 1022)
            }

        }
    }

    override fun toDisplayUnPickList() {
        super.toDisplayUnPickList()
        (_mActivity as? PickupActivity)?.let {
            if (it.mPickupDetail != null) {
                // Uses request code 1023, which the type-six scan screen in toPickupParcel also
                // uses.
                startForResult(UnPickupFragment(), 1023)
            }

        }
    }

    /**
     * Checks run in order. First, start enabled with zero uncollected parcels opens the fill
     * screen. Next, convert enabled also opens the fill screen. Then task id -1 opens the no-task
     * fill screen. Anything else opens the type-6 scan screen. Unlike the other two actions, super is
     * not called.
     */
    override fun toPickupParcel() {
        (_mActivity as? PickupActivity)?.let {
            if (it.mPickupDetail != null) {
                if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled
                        == true && (_mActivity as? PickupActivity)?.mPickupDetail!!.not_collected_parcel_number == 0) {
                    startForResult(TaskNewFillFragment(), REQUEST_CODE_FILL_ORDER)
                } else {
                    if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.convert_enabled == true) {
                        startForResult(TaskNewFillFragment(), REQUEST_CODE_FILL_ORDER)
                    } else {
                        if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.id == -1) {
                            startForResult(NoTaskFillFragment(), REQUEST_CODE_FILL_ORDER)
                        } else startForResult(T6BigCustPickupFragment().apply { mPickUpId = it.mPickTaskDetail!!.id.toString() }, 1023)
                    }

                }
            }
        }

    }

    /**
     * A new Retrofit and service are built on each call, with the base URL read from fetchCallUrl
     * at that moment.
     */
    private fun type6Service() = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
        .addConverterFactory(GsonConverterFactory.create()).baseUrl(fetchCallUrl()).build().create(Type6Service::class.java)

    /** The task's detail, then its type-6 detail (the parcels collected) on the activity. */
    override fun getPickDetail(showAward: Boolean, body: (() -> Unit)?) {
        super.getPickDetail(showAward) {
            // This runs inside the base class's callback, after the base detail has loaded. body
            // is invoked even when the response is null, in which case mType6PickDetail is set to
            // null.
            lifecycleScope.launchWhenCreated {
                (_mActivity as? PickupActivity)?.apply {
                    mType6PickDetail = type6Service().getT6PickupDetail(mPickTaskDetail!!.id.toString()).awaitFlashResponse()?.data
                }
                body?.invoke()
            }
        }
    }

    /** The pickup and list screens report RESULT_OK after a change: the counts are loaded again. */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: android.os.Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (resultCode == android.app.Activity.RESULT_OK) getPickDetail()
    }

    override fun pickComplete() {
        // Without a host activity or task detail, the method returns without doing anything.
        val id = (_mActivity as? PickupActivity)?.mPickTaskDetail?.id?.toString() ?: return
        lifecycleScope.launchWhenCreated {
            // Any non-null response counts as success and leads to completeSuccess. A null
            // response produces no feedback.
            type6Service().typeSixPickFinish(id).awaitFlashResponse()?.let { completeSuccess(id) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
