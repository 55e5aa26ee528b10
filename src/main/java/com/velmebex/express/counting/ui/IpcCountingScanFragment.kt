/*
 * Runs a counting screen for one batch. In onCreate a batch-selection dialog fills in the batch
 * number, the total count and the first page of packages. Valid scanned codes go to the view model
 * as take requests. One-shot EventObserver callbacks receive the take, retake, return, finish and
 * page results, and they update the adapter and the displayed total. The batch callback and the
 * batchOrdersResult observer share pageNum and haveMore, which drive load-more paging. A blocking
 * loading dialog opens before each take, retake, return and finish request, and the matching
 * result observer dismisses it.
 */
package com.velmebex.express.counting.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.common.vm.ViewModelFactory
import com.velmebex.express.core.data.EventObserver
import com.velmebex.express.core.result.onFail
import com.velmebex.express.core.result.onSuccess
import com.velmebex.express.counting.adapter.IpcCountingAdapter
import com.velmebex.express.counting.viewmodel.CountingViewModel
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_ipc_counting.*

class IpcCountingScanFragment : BaseScanFragment() {
    private lateinit var countingViewModel: CountingViewModel
    private lateinit var ipcCountingAdapter: IpcCountingAdapter
    // Starts at 1 and goes up by one each time a page arrives, from either the batch selection or
    // load-more, so the next request asks for the following page.
    var pageNum = 1
    private var PAGESIZE = 20
    // Recomputed after each page as total_count greater than the adapter's item count: a total of
    // 45 with 40 items held gives true, and 45 items held gives false.
    private var haveMore = true
    var loadingDialog: LoadingDialog? = null
    // Remembers the last scanned code that passed validation, so that the confirmation dialog for
    // failure code 108003 can resend it as a retake.
    var codeResult:String?=null
    // Reads the displayed total back as a number: empty text counts as "0" and text that won't
    // parse returns 0, so "12" gives 12 and "abc" gives 0.
    fun extractTotal():Int{
        var totalCounting = if (TextUtils.isEmpty(counting_number_content.text)) "0" else counting_number_content.text.toString()
        var count = 0
        if(!TextUtils.isEmpty(totalCounting)){
            try {
                count = Integer.parseInt(totalCounting)
            }catch (e:NumberFormatException){
                // not a number: count stays 0
            }
        }
        return count
    }
    private fun initRefreshLayout() {
        val refreshViewHolder = BGAMoocStyleRefreshViewHolder(context, true)
        refreshViewHolder.setOriginalImage(R.drawable.flash)
        refreshViewHolder.setUltimateColor(com.velmebex.express.update.R.color.color_ffd1)
        refreshViewHolder.setLoadingMoreText(resources.getString(R.string.load_moredata))
        refresh_task.setDelegate(mRefreshDelegate)
        // Only load-more is enabled, which is why the refresh callback in mRefreshDelegate is
        // empty.
        refresh_task.setPullDownRefreshEnable(false)
        refresh_task.setRefreshViewHolder(refreshViewHolder)

    }


    fun startLoading(){
        // Builds a new non-cancelable dialog on each call, so the user can't close it before the
        // result observer dismisses it; the field keeps only the newest one.
        loadingDialog = LoadingDialog(context!!).apply {
            setCancelable(false)
        }
        loadingDialog!!.show()
    }
    private val mRefreshDelegate = object :BGARefreshLayout.BGARefreshLayoutDelegate{
        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
            // While haveMore is true, asks for page pageNum of the batch shown on screen, and
            // returning true leaves the load-more indicator running until the batchOrdersResult
            // observer ends it; otherwise it shows a toast, ends the indicator and returns false.
            return if(haveMore){
                countingViewModel.counterOrderFind(_mActivity.findViewById<TextView>(R.id.batch_no_content).text.toString(),UserDataServiceFileImpl.instance.getUserInfo()?.staff_info_id.toString(),pageNum,PAGESIZE)
                true
            }else{
                Toast.makeText(requireActivity(), R.string.hint_no_more, Toast.LENGTH_SHORT).show()
                refresh_task.endLoadingMore()
                false
            }
        }
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        }
    }

    // Returning true always consumes back; the activity finishes only through the dialog's right
    // button, and the left button just closes the prompt.
    override fun onBackPressedSupport(): Boolean {
        HintDialog (_mActivity).let {
            it.setMessage(getString(R.string.confirm_last_counting_operator))
            it.setButtonMessage(getString(R.string.counting_yes),getString(R.string.counting_no))
            it.setListener(object :HintDialog.ButtonClickListener{
                override fun leftClick() {
                }
                override fun rightClick() {
                    _mActivity.finish()
                }
            })
            it.show()
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        countingViewModel = ViewModelProvider(this,ViewModelFactory()).get(CountingViewModel::class.java)
        // Shown from onCreate, before the view exists; closing it finishes the whole activity
        // instead of leaving an empty counting screen.
        BatchSelectFragment().apply {
            onUserClose = {
                _mActivity.finish()
            }
            // Fills in the total, the batch number and the first page, then advances pageNum and
            // recomputes haveMore in the same way as the batchOrdersResult observer.
            onBatchSelected = { batchNo, packageItems ->
                this@IpcCountingScanFragment.refresh_task?.endLoadingMore()
                _mActivity.findViewById<TextView>(R.id.counting_number_content).text=packageItems.pagination?.total_count?.toString()?:""
                _mActivity.findViewById<TextView>(R.id.batch_no_content).text=batchNo
                packageItems.items?.let { ipcCountingAdapter.updateData(it) }
                pageNum += 1
                haveMore = packageItems.pagination?.total_count?:0 > ipcCountingAdapter.getDataSize()
            }
        }.show(_mActivity.supportFragmentManager,"ipc_batch_select_dialog")

    }
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        val countingList = counting_recycler
        // Each package's return action first asks for confirmation; only the left (confirm) button
        // shows the loading dialog and sends the return request for that pno.
        ipcCountingAdapter = IpcCountingAdapter().apply {
            setOnPackageReturn { item ->
                HintDialog(_mActivity).let {
                    it.setMessage(getString(R.string.confirm_return_counting))
                    it.setButtonMessage(getString(com.velmebex.express.update.R.string.confirm),getString(com.velmebex.express.update.R.string.cancel))
                    it.setListener(object :HintDialog.ButtonClickListener{
                        override fun leftClick() {
                            startLoading()
                            countingViewModel.counterOrderReturn(item.pno)
                        }
                        override fun rightClick() {

                        }
                    })
                    it.show()
                }

            }
        }
        countingList.adapter = ipcCountingAdapter

        // The current time is passed in seconds, hence the division of milliseconds by 1000.
        counting_date_content.text =DateTimeUtils.getDDMMYYYYDate(System.currentTimeMillis()/1000)
        branch_name_content.text =UserDataServiceFileImpl.instance.getUserInfo()?.store_name
        // Placeholder until a batch is selected; later scans and returns adjust this text through
        // extractTotal.
        counting_number_content.text ="0"
        countingEnd.setOnClickListener {
            HintDialog(_mActivity).let {
                it.setMessage(getString(R.string.counting_end_confirm))
                it.setButtonMessage(getString(com.velmebex.express.update.R.string.confirm),getString(com.velmebex.express.update.R.string.cancel))
                it.setListener(object :HintDialog.ButtonClickListener{
                    override fun leftClick() {
                        startLoading()
                        // The batch number is read from the view, so it is whatever the
                        // batch-selection callback last wrote there.
                        countingViewModel.counterFinish(_mActivity.findViewById<TextView>(R.id.batch_no_content).text.toString())
                    }
                    override fun rightClick() {

                    }
                })
                it.show()
            }
        }

        // On success, removes the package and lowers the displayed total by one; on failure, only
        // the loading dialog is dismissed.
        countingViewModel.orderReturnResult.observe(this, EventObserver { removeItemResult ->
            loadingDialog?.dismiss()
            removeItemResult.result.onSuccess {
                ipcCountingAdapter.removeItem(removeItemResult.pno)
                counting_number_content.text =(extractTotal()-1).toString()
            }
        })

        // The activity closes only after the server confirms the batch is finished; on failure the
        // screen stays open.
        countingViewModel.finishBatchResult.observe(this, EventObserver {
            loadingDialog?.dismiss()
            it.onSuccess {
                _mActivity.finish()
            }
        })

        /* 件扫描*/
        countingViewModel.orderTakeResult.observe(this, EventObserver {
            // On success, adds the package and raises the total by one. On failure, codes 108001
            // and 108002 each play their own sound with the server message, 108003 offers a retake
            // of codeResult, and any other code gives no feedback beyond dismissing the dialog.
            loadingDialog?.dismiss()
            it.onSuccess {
                ipcCountingAdapter.addItem(it)
                counting_number_content.text =(extractTotal()+1).toString()
            }
            it.onFail{code,message->
                if(code==108001){
                    MiscUtils.playSound(R.raw.counting_batch_over_warning)
                    Toast.makeText(ExpressApplication.instance().applicationContext, message, Toast.LENGTH_LONG).show()
                }else if(code==108002){
                    MiscUtils.playSound(R.raw.counting_repeat)
                    Toast.makeText(ExpressApplication.instance().applicationContext,message, Toast.LENGTH_LONG).show()
                }else if(code==108003){
                    HintDialog(_mActivity).let {
                        it.setMessage(message ?: "")
                        it.setButtonMessage(getString(com.velmebex.express.update.R.string.confirm),getString(com.velmebex.express.update.R.string.cancel))
                        it.setListener(object :HintDialog.ButtonClickListener{
                            override fun leftClick() {
                                startLoading()
                                // If codeResult is null, startLoading has already shown a dialog
                                // but no request is sent.
                                codeResult?.let { countingViewModel.counterOrderRetake(it,_mActivity.findViewById<TextView>(R.id.batch_no_content).text.toString()) }
                            }

                            override fun rightClick() {

                            }

                        })
                        it.show()
                    }
                }
            }
        })
        // Handles results like a take, but failures only play the matching sound and show no
        // message.
        countingViewModel.orderRetakeResult.observe(this, EventObserver {
            loadingDialog?.dismiss()
            it.onSuccess {
                ipcCountingAdapter.addItem(it)
                counting_number_content.text =(extractTotal()+1).toString()
            }
            it.onFail{code,_->
                if(code==108001){
                    MiscUtils.playSound(R.raw.counting_batch_over_warning)
                }else if(code==108002){
                    MiscUtils.playSound(R.raw.counting_repeat)
                }
            }
        })
        // Runs after the adapter and observers are in place, because load-more requests depend on
        // both.
        initRefreshLayout()
        countingViewModel.batchOrdersResult.observe(this, EventObserver {
            // Ends the load-more indicator whether the page request succeeded or failed.
            refresh_task.endLoadingMore()
            it.result.onSuccess {page->
                page.items?.let { items -> ipcCountingAdapter.updateData(items) }
                pageNum += 1
                // For example, with total_count 45 and 20 items held after the first page,
                // haveMore stays true and the next load asks for page 3 once pageNum has advanced
                // twice.
                haveMore = page.pagination?.total_count?:0 > ipcCountingAdapter.getDataSize()
            }
        })
    }

    override fun getLayoutRes(): Int = R.layout.fragment_ipc_counting
    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        // Accepts only codes that begin with "TH" in either case and have 10 to 20 characters
        // inclusive, so "th12345678" passes and "TH123" is rejected.
        if(result.startsWith("TH", true) &&result.length >=10  && result.length<=20){
            // Stored before the request, so that a later 108003 confirmation retakes this same
            // code.
            codeResult = result
            startLoading()
            countingViewModel.counterOrderTake(result,batch_no_content.text.toString())
        }else{
            val invalidPno = getString(R.string.invalid_counting_pno)
            Toast.makeText(requireActivity(), invalidPno, Toast.LENGTH_LONG).show()
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
