/*
 * Lets a courier pick a reason for transferring a pickup task, then opens the store or colleague
 * transfer screen. Both reason lists are loaded from ConfigurationReader inside a lifecycle
 * coroutine while a blocking loading dialog is shown. If either list comes back empty, a
 * retry/cancel alert replaces the list. Otherwise one adapter shows the first list, and the radio
 * group switches the adapter between the two lists. The task id from the arguments travels on to
 * the chosen screen along with the tapped item.
 */
package com.velmebex.express.pickup

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_transfer_order_chose.*
import org.jetbrains.anko.support.v4.alert

class TransferOderChoseFragment : LoggingFragment() {
    companion object {
        /**
         * An item with this id is dropped from the first list, and tapping any item with this id
         * opens the store transfer screen instead of the colleague one.
         */
        const val SELF_TYPE_ID = 5L
    }

    val selfMaker: ArrayList<ConfigItem> = arrayListOf()
    val otherMaker: ArrayList<ConfigItem> = arrayListOf()
    /**
     * Null only when the fragment has no arguments bundle; getInt gives 0 for a missing key in an
     * existing bundle.
     */
    var mTaskId: Int? = null

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        mTaskId = arguments?.getInt("task_id")

        _recycler.layoutManager = LinearLayoutManager(_mActivity)

        transfer_title.back.setOnClickListener { _mActivity.onBackPressed() }

        refreshResource()
    }

    private fun refreshResource() {
        // The block runs only while the lifecycle is at least CREATED and is suspended otherwise.
        lifecycleScope.launchWhenCreated {
            val progressDialog = LoadingDialog(_mActivity).apply {
                setCancelable(false)
                show()
            }

            selfMaker.clear()
            otherMaker.clear()
            ConfigurationReader.instance().getPickupTransferListFromJson()?.run {
                selfMaker.addAll(this)
                // Only the last item with id 5 is removed, so a duplicate earlier entry with that
                // id would stay in the first list.
                selfMaker.findLast { configItem ->
                    configItem.id == SELF_TYPE_ID
                }?.let { selfMaker.remove(it) }
            }
            ConfigurationReader.instance().getPickupTransferListFromJson(5)?.run {
                otherMaker.addAll(this)
            }
            progressDialog.dismiss()
            // The non-short-circuit `or` still yields true when either list is empty, so one
            // missing list is enough to block the screen.
            if (selfMaker.isEmpty() or otherMaker.isEmpty()) {
                alert {
                    message = getString(R.string.net_link_fail)

                    // Retry runs this whole load again. Both lists are cleared before they are
                    // filled.
                    positiveButton(getString(R.string.try_again)) { refreshResource() }
                    // Cancel leaves the screen entirely, because there is nothing to choose from.
                    negativeButton(getString(com.velmebex.express.update.R.string.cancel)) {
                        this@TransferOderChoseFragment._mActivity.onBackPressed()
                    }
                    isCancelable = false
                }.show()

                return@launchWhenCreated
            }

            val transferAdapter = object : BaseItemAdapter<ConfigItem>(R.layout.textview_mark) {
                override fun fillData(holder: BaseViewHolder, position: Int, data: ConfigItem) {
                    (holder.itemView as TextView).text = data.text
                    holder.itemView.setOnClickListener {
                        // Routing depends only on the item id and not on the tab it came from.
                        if (data.id == SELF_TYPE_ID) {
                            start(
                                TransferOrderStoreFragment().apply {
                                    arguments = Bundle().apply {
                                        // Relies on mTaskId having been set from an arguments
                                        // bundle in onViewPrepared; a null value throws here at
                                        // tap time.
                                        putInt("task_id", this@TransferOderChoseFragment.mTaskId!!)
                                        putSerializable("reason", data)
                                    }
                                }
                            )
                        } else {
                            start(
                                TransferOrderColleagueFragmentNew().apply {
                                    arguments = Bundle().apply {
                                        putInt("task_id", this@TransferOderChoseFragment.mTaskId!!)
                                        putSerializable("reason", data)
                                    }
                                }
                            )
                        }
                    }
                }
            }

            _recycler?.adapter = transferAdapter
            // The first tab's list is shown first, whatever the radio group's initial check state
            // is.
            transferAdapter.updateData(selfMaker)

            // The adapter is reused, and updateData swaps in the list that belongs to the checked
            // button; other ids are ignored.
            _group.setOnCheckedChangeListener { _, checkId ->
                when (checkId) {
                    R.id._transfer_self -> transferAdapter.updateData(selfMaker)
                    R.id._transfer_other -> transferAdapter.updateData(otherMaker)
                }
            }
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_transfer_order_chose

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
