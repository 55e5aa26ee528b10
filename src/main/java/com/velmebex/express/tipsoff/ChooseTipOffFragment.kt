/*
 * Shows a single-choice list of report categories, loaded from the delivery service's config under
 * one key, then opens the report screen that matches the parcel number in mPno. The list is
 * fetched in a coroutine tied to the fragment's lifecycle. Each row click clears isSelect on every
 * item, toggles mConfig, and enables the confirm button only while a category is chosen. Confirm
 * reads mConfig's id and starts one of three fragments, passing mPno on to it.
 */
package com.velmebex.express.tipsoff

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.print.view.BaseAdapter
import com.velmebex.express.print.view.BaseViewHolder
import kotlinx.android.synthetic.main.fragment_choose_tip_off.*

class ChooseTipOffFragment : LoggingFragment() {

    override fun getLayoutRes(): Int {
        return R.layout.fragment_choose_tip_off
    }

    // Parcel number set by the caller before this fragment starts, then copied into whichever
    // report screen is chosen.
    var mPno: String? = null

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        titleBar.back.setOnClickListener {
            _mActivity.onBackPressed()
        }

        lifecycleScope.launchWhenCreated {
            // The !! throws if the service returns null for this key.
            val list = DeliveryHelper.deliveryService.getConfigItem("violate_rules_type_category")!!
            val adapter = object : BaseAdapter<ConfigItem>(R.layout.item_text) {
                override fun fillData(holder: BaseViewHolder, position: Int, data: ConfigItem) {
                    val textV = holder.findView(R.id._text) as CheckBox?
                    textV?.let { it.text = data.text }
                    textV?.let { it.isChecked = data.isSelect }
                    holder.itemView.setOnClickListener {
                        list.forEach {
                            it.isSelect = false
                        }
                        // Clicking the item that is already chosen clears the choice, and any
                        // other item replaces it. Example: with A chosen, clicking A leaves
                        // nothing chosen, while clicking B makes B the choice.
                        mConfig = if (mConfig == data) null else data
                        if (mConfig != null) {
                            data.isSelect = true
                        }
                        // Redraws every row so that only the chosen item still shows as checked.
                        notifyDataSetChanged()
                        _confirm.isEnabled = mConfig != null
                    }

                }
            }
            adapter.updateData(list)
            _recy.adapter = adapter
        }

        _confirm.setOnClickListener {
            // An id of 0, 1 or 2 picks the report screen, and any other id does nothing. The !!
            // throws if no category is chosen.
            when (mConfig!!.id.toInt()) {
                0 -> {
                    start(PackUnqualifiedFragment().apply {
                        this.mPno = this@ChooseTipOffFragment.mPno
                    })

                }
                1 -> {
                    start(OverWeightFragment().apply {
                        this.mPno = this@ChooseTipOffFragment.mPno
                    })
                }
                2 -> {
                    start(MultipleSheetFragment().apply {
                        this.mPno = this@ChooseTipOffFragment.mPno
                    })
                }
            }
        }
    }

    // The chosen category, or null when there is none. The click handler compares it with a row's
    // data to spot a second click on the same item.
    var mConfig: ConfigItem? = null


    override fun onDestroyView() {
        super.onDestroyView()

    }

}
