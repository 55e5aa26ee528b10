/*
 * Shows a detail dialog for one delivery, read from a serialized DeliveryData in the fragment
 * arguments. onViewPrepared fills in the receiver name, the phone and a one-line address. It then
 * turns the delivery's flags into an ordered list of tag labels and hands that list to a
 * ReorderTagAdapter for the TagFlowLayout. Outside touches do not cancel the dialog, and its width
 * is not full screen.
 */
package com.velmebex.express.main.task.reorder

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.velmebex.express.courier.R
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.widget.dialog.BaseDialogFragment
import com.velmebex.widget.flowlayout.TagFlowLayout

class ReorderItemDetailDialog : BaseDialogFragment() {

    companion object {
        /**
         * The caller stores the DeliveryData as a Serializable under this key. A missing value or
         * a value of another type leaves the views as inflated, with no tags.
         */
        const val DELIVERY_DATA_KEY = "delivery_data"
        /**
         * Fixed labels shown as-is for the priority, speed and COD flags; the remaining labels
         * come from string resources.
         */
        private const val priorityTag = "PRI"
        private const val speedTag = "SPEED"
        private const val codTag = "COD"
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        if (view == null) return

        view.findViewById<AppCompatTextView>(R.id.fragment_task_reorder_item_detail_ok)!!.setOnClickListener { dismiss() }

        val deliveryData = arguments?.getSerializable(DELIVERY_DATA_KEY) as? DeliveryData
        if (deliveryData != null) {
            view.findViewById<AppCompatTextView>(R.id.fragment_task_reorder_item_detail_receiver_name)!!.text = deliveryData.dst_name
            view.findViewById<AppCompatTextView>(R.id.fragment_task_reorder_item_detail_phone_no)!!.text = deliveryData.dst_phone
            // Address parts are joined with single spaces in the order detail, district, city,
            // province, postal code.
            view.findViewById<AppCompatTextView>(R.id.fragment_task_reorder_item_detail_address_more)!!.text = "${deliveryData.dst_detail_address} ${deliveryData.dst_district_name} ${deliveryData.dst_city_name} ${deliveryData.dst_province_name} ${deliveryData.dst_postal_code}"

            // Tags are shown in the order they are added: priority, speed, COD, then the
            // resource-based labels.
            val dataList = mutableListOf<Any>()
            if (deliveryData.priority_delivery_enabled) {
                dataList.add(priorityTag)
            }
            if (deliveryData.speed_enabled) {
                dataList.add(speedTag)
            }
            if (deliveryData.cod_enabled) {
                dataList.add(codTag)
            }
            // display_express_fee is compared with true, so a null value counts the same as false.
            if (deliveryData.returned && deliveryData.display_express_fee == true) {
                dataList.add(getString(R.string.cash_on_delivery))
            }

            // The pay tag appears for every COD delivery. It also appears for a returned delivery
            // that displays the fee and whose settlement_category is not 2. For example,
            // cod_enabled false, returned true and category 2 adds no tag.
            if (deliveryData.cod_enabled || (deliveryData.returned && deliveryData.settlement_category != 2 && deliveryData.display_express_fee == true)) {
                dataList.add(getString(R.string.nowPay))
            }

            if (deliveryData.abnormal) {
                dataList.add(getString(R.string.abnormal_task))
            }

            // The same list is passed for both constructor parameters, and TagAdapter receives it
            // as its data.
            ReorderTagAdapter(view, dataList, dataList).apply {
                view.findViewById<TagFlowLayout>(R.id.fragment_task_reorder_item_detail_tfl)!!.adapter = this
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_task_reorder_item_detail

    /**
     * Outside touches do not close this dialog, which leaves the OK button as the on-screen way to
     * dismiss it.
     */
    override fun isCanceledOnTouchOutside(): Boolean = false

    override fun isWidthFullScreen(): Boolean = false
}
