/*
 * Receives the weight and dimensions entered in WeightInputDialog for parcel pno and completes the
 * pickup in BigCustPickupFragment, either after an online calculation or at once.
 */
package com.velmebex.express.bigbar.courier

import androidx.lifecycle.lifecycleScope
import com.velmebex.express.parcel.data.ValidateResData
import com.velmebex.express.task.data.UserProfile
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.weight.WeightInputDialog

class WeightDialogListener(
    private val fragment: BigCustPickupFragment,
    private val profile: UserProfile?,
    private val data: ValidateResData,
    private val pno: String,
    private val confirmed: Boolean
) : WeightInputDialog.DismissListener {

    override fun onDisMiss(weight: Int, length: Int?, width: Int?, height: Int?) {
        // 开启在线计算时异步处理,否则直接揽收
        if (profile?.calculate_online_enabled == true) {
            fragment.lifecycleScope.launchWhenCreated {
                // The calculation runs in the fragment's lifecycle scope with all dialog values.
                OnDismissCalculation(fragment, profile, data, pno, confirmed, weight, height, width, length).run()
            }
        } else {
            // The confirmed flag is passed on as isFromScanner.
            fragment.pickup(pno, WeightData(weight, height, width, length), isFromScanner = confirmed)
        }
    }
}
