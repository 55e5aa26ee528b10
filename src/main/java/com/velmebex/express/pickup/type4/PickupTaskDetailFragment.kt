/*
 * Shows the type-four pickup task detail with the phone group hidden and sends the pick-detail
 * action to a new TypeFourPickDetailFragment. moveToCurrentLocation starts StaffSignActivity
 * hosting CustomerStaffSignFragment with the task id. When that returns RESULT_OK,
 * signature_enabled is set on three copies of the task and then the pick detail opens. The three
 * copies are the activity's, this screen's pickupData and the matching entries in the app-wide
 * config.
 */
package com.velmebex.express.pickup.type4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.Group
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.pickup.BaseTaskDetailsFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type4.sign.CustomerStaffSignFragment
import com.velmebex.express.pickup.type4.sign.StaffSignActivity
import com.velmebex.express.courier.R.id as ViewIds
import org.jetbrains.anko.internals.AnkoInternals

class PickupTaskDetailFragment : BaseTaskDetailsFragment() {
    companion object {
        /**
         * Same value as the literal 191 used for the sign launch in NotPickedParcelListFragment.
         */
        const val REQUEST_SIGN = 191
        const val PICKUP_TASK_ID_KEY = "pickupTaskId"
    }

    private fun showChangeTimeHintDialog() {
        // Pushes the pick detail screen; no dialog is shown.
        start(TypeFourPickDetailFragment())
    }

    private fun moveToCurrentLocation() {
        Bundle().apply {
            // The !! throws if pickupData is null when this runs.
            putString(PICKUP_TASK_ID_KEY, pickupData!!.id.toString())
        }.also { arguments ->
            startActivityForResult(
                AnkoInternals.createIntent(
                    requireActivity(),
                    StaffSignActivity::class.java,
                    arrayOf<Pair<String, Any?>>(
                        "fragment_class_name" to CustomerStaffSignFragment::class.java.canonicalName,
                        "params" to arguments
                    )
                ),
                REQUEST_SIGN
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes get only the base handling.
        when (requestCode) {
            REQUEST_SIGN -> {
                // A cancelled or failed signature leaves every flag unchanged and does not
                // navigate.
                if (resultCode == Activity.RESULT_OK) {
                    (_mActivity as? PickupActivity)?.apply {
                        mPickTaskDetail?.apply {
                            signature_enabled = true
                        }
                    }
                    pickupData?.apply {
                        signature_enabled = true
                    }
                    (ExpressApplication.instance().mConfig as AppConfigImp).mAppData?.apply {
                        pickup?.forEach { pickupDataIter ->
                            pickupData?.apply {
                                if (id == pickupDataIter.id) {
                                    pickupDataIter.signature_enabled = true
                                }
                            }
                        }
                    }
                    // Navigation happens only after all three copies are updated.
                    showChangeTimeHintDialog()
                }
            }
        }
    }

    override fun toPickDetail() {
        showChangeTimeHintDialog()
    }


    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)

        requireView().findViewById<Group>(ViewIds.phoneGroup).apply {
            visibility = View.GONE
        }
    }

}
