/*
 * Intercepts a weight change on a pickup order. When mReceiveData flags re_weight_consumer and the
 * entered weight exceeds order_weight by more than 2000, an alert asks the user to choose.
 * Confirming opens the weight dialog and clears the flag, so later changes skip the check.
 * Cancelling, or any case that does not trip the check, runs the inherited changeWeight unchanged.
 */
package com.velmebex.express.weight

import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.ReceiveReturnData
import com.velmebex.express.task.data.WeightData
import org.jetbrains.anko.alert

class KeeperPickupChangeWeightFragment : KeeperChangeWeightFragment() {
    /**
     * While this stays null, every change goes straight to the parent implementation.
     */
    var mReceiveData: ReceiveReturnData? = null

    override fun changeWeight(data: WeightData, skipEnable: Boolean, imageList: List<String>?, isShowTips: Boolean) {
        mReceiveData?.apply{
            // Ask for confirmation when the new weight exceeds the order weight by more than 2000
            if(re_weight_consumer == true && (data.weight - order_weight) > 2000){
                requireActivity().alert {
                    message = getString(R.string.the_current_package_weight_may_be_significantly_different_from_actual_weight)
                    positiveButton(getString(com.velmebex.express.update.R.string.confirm)){
                        showWeightDialog(data,false)
                        // Clearing the flag on the shared object means later changes skip this
                        // alert.
                        mReceiveData!!.re_weight_consumer = false
                    }
                    negativeButton(getString(com.velmebex.express.update.R.string.cancel)){
                        super.changeWeight(data, skipEnable, imageList, isShowTips)
                    }
                }.show()
                // Returning here stops the parent call below from running before the user answers.
                return
            }
        }
        super.changeWeight(data, skipEnable, imageList, isShowTips)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
