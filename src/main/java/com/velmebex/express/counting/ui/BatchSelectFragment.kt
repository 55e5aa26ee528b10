/*
 * Presents a dialog that lets the user either join a running counting batch or create a new one,
 * then reports the chosen batch number and its order data through onBatchSelected. Button taps
 * swap which view group is visible and trigger CountingViewModel calls. Three observers registered
 * in initViews receive the results. Each request first shows a loading dialog via startLoading,
 * and every observer dismisses it before handling success. initViews uses both rootView and
 * countingViewModel, so onCreate must run before onCreateView.
 */
package com.velmebex.express.counting.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.constraintlayout.widget.Group
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import com.androidtrip.plugins.searchablespinner.SearchableSpinner
import com.velmebex.express.common.vm.ViewModelFactory
import com.velmebex.express.core.data.EventObserver
import com.velmebex.express.core.result.onSuccess
import com.velmebex.express.counting.data.BatchOrderData
import com.velmebex.express.counting.adapter.SimpleArrayListAdapter
import com.velmebex.express.counting.viewmodel.CountingViewModel
import com.velmebex.express.courier.R
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.input.ClearImageEditText

/**
 * Desc : 批次弹窗
 */
class BatchSelectFragment : DialogFragment() {
    private lateinit var countingViewModel: CountingViewModel
    lateinit var rootView: View
    /**
     * Invoked only by the close icon, after the dialog is dismissed.
     */
    var onUserClose: (() -> Unit)? = null

    /**
     * Holds the most recent loading dialog from startLoading; observers dismiss whichever instance
     * is stored here.
     */
    var loadingDialog: LoadingDialog? = null
    /**
     * For a newly created batch, the orders argument is a freshly constructed BatchOrderData
     * rather than fetched orders.
     */
    var onBatchSelected: ((batch_no: String, batchOrderData: BatchOrderData) -> Unit)? = null

    private fun initViews() {
        rootView.findViewById<ImageView>(ViewIds.id.closeDialog).setOnClickListener {
            dialog?.dismiss()
            onUserClose?.invoke()
        }
        rootView.findViewById<Button>(ViewIds.id.open_current_batch).setOnClickListener {
            rootView.findViewById<Group>(ViewIds.id.select_batch_way_group).visibility  = View.GONE
            rootView.findViewById<Group>(ViewIds.id.select_batch_group).visibility  = View.VISIBLE

            startLoading()
            countingViewModel.counterRunningBatchFind()
        }
        rootView.findViewById<Button>(ViewIds.id.open_new_batch).setOnClickListener {
            rootView.findViewById<Group>(ViewIds.id.select_batch_way_group).visibility  = View.GONE
            rootView.findViewById<Group>(ViewIds.id.create_batch_group).visibility  = View.VISIBLE
        }
        rootView.findViewById<Button>(ViewIds.id.join_this_batch).setOnClickListener {
            val searchableSpinner = rootView.findViewById<SearchableSpinner>(ViewIds.id.SearchableSpinner)
            val batchNo = searchableSpinner.selectedItem?.toString()
            // Nothing is requested while the spinner has no selection, for example before running
            // batches have loaded.
            if (batchNo.isNullOrEmpty()) return@setOnClickListener

            startLoading()
            countingViewModel.counterOrderFind(batchNo, UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id.toString())
        }


        rootView.findViewById<Button>(ViewIds.id.create_new_batch).setOnClickListener {
            val batch_no = rootView.findViewById<ClearImageEditText>(ViewIds.id.input_batch_no).text.toString()
            // A blank or whitespace-only entry is ignored, but a non-blank entry is sent
            // untrimmed, so " B12 " goes out with its spaces.
            if (TextUtils.isEmpty(batch_no.trim())) {
                return@setOnClickListener
            }
            startLoading()
            countingViewModel.counterStart(batch_no)
        }

        // The loading dialog closes on any outcome, while this dialog closes only on success, so a
        // failure leaves the user on the current section to retry.
        countingViewModel.createBatchResult.observe(this, EventObserver { result ->
            loadingDialog?.dismiss()
            result.onSuccess {
                dialog?.dismiss()
                onBatchSelected?.invoke(it.batch_no, BatchOrderData())
            }
        })


        countingViewModel.runningBatchResult.observe(this, EventObserver {
            loadingDialog?.dismiss()
            it.onSuccess { runningList ->
                val searchableSpinner = rootView.findViewById<SearchableSpinner>(ViewIds.id.SearchableSpinner)
                // Replaces the spinner's adapter with the returned batch numbers each time the
                // current-batch button is tapped.
                searchableSpinner.setAdapter(SimpleArrayListAdapter(context!!, runningList))
            }
        })

        countingViewModel.batchOrdersResult.observe(this, EventObserver {
            loadingDialog?.dismiss()
            // The event carries the batch number alongside the result, so the callback reports the
            // batch that was requested.
            it.result.onSuccess { batchOrderData ->
                dialog?.dismiss()
                onBatchSelected?.invoke(it.batch_no, batchOrderData)
            }
        })
    }

    private fun startLoading() {
        // Non-cancelable, so the user cannot dismiss it while a request is pending; each call
        // replaces the stored reference with a new instance.
        loadingDialog = LoadingDialog(context!!).apply {
            setCancelable(false)
            show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        countingViewModel = ViewModelProvider(this, ViewModelFactory()).get(CountingViewModel::class.java)
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_batch_select, null)
        initViews()
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Full width and a fixed height of 700, which Window.setLayout takes as pixels.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 700)
        val params = dialog?.window?.attributes
        dialog?.window?.attributes = params
        dialog?.setCanceledOnTouchOutside(false)
    }
}
