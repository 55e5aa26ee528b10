/*
 * Lets the user hand a delivery task to a colleague. onViewPrepared loads the colleague list into
 * a TagFlowLayout, whose tap listener writes colleagueId and calls judgeEnable. Confirming with a
 * selection calls transferOrder, which posts the transfer for pnoId, removes matching deliveries
 * from the shared app data and finishes the activity with RESULT_OK.
 */
package com.velmebex.express.delivery

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.courier.R
import com.velmebex.express.login.Login
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.TransferRequestBody
import com.velmebex.view.click.clickWithTrigger
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.velmebex.widget.titlebar.TitleBar
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 转交派件件
 */
class TransferOrderFragment : LoggingFragment() {


    override fun getLayoutRes(): Int {
        return R.layout.deliverytransfer_order
    }

    /**
     * -1 means no colleague is chosen, and the confirm handler refuses to transfer while it holds
     * -1.
     */
    var colleagueId = -1
    val mConfig = ExpressApplication.instance().mConfig as AppConfigImp

    lateinit var pnoId : String


    private fun transferOrder(colleagueId: Int) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                val data = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java)
                    .deliveryTransfer(pnoId, TransferRequestBody(colleagueId), null)
                    .awaitFlashResponse()
                loadingDialog.dismiss()
                // Any other code, or a null response, leaves the screen open with no message.
                if (data?.code == 1){
                    Toast.makeText(requireActivity(), R.string.hint_transfer_success, Toast.LENGTH_SHORT).show()
                    // A delivery matches if either its recent_pno or its pno equals the task id;
                    // mAppData must be non-null here.
                    val result = mConfig.mAppData!!.delivery.filter { it.recent_pno == pnoId || it.pno == pnoId }
                    mConfig.mAppData?.delivery?.removeAll(result)
                    // unfinished drops by one per transfer, not per matched entry, so two matching
                    // deliveries still subtract only 1.
                    if (result.isNotEmpty()) {
                        mConfig.mAppData?.let { it.unfinished = it.unfinished - 1 }
                    }
                    _mActivity.setResult(Activity.RESULT_OK)
                    _mActivity.finish()
                }
            }catch (e: FlashErrorResponse) {
                // Only FlashErrorResponse is caught; other exceptions leave the coroutine after
                // finally runs.
                if (e.errorResponse.code == 100112){
                    Login.instance.reLogin()
                }else{
                    Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs on both success and failure, so the dialog also closes when
                // awaitFlashResponse throws.
                loadingDialog.dismiss()
            }
        }
    }

    private fun getColleague() {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            val data = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TaskService::class.java)
                .getColleague()
                .awaitFlashResponse()
            loadingDialog.dismiss()
            // A code other than 1 or null data shows nothing; an empty list shows the no-colleague
            // hint instead of building tags.
            val data2 = data?.takeIf { it.code == 1 }
            data2?.data?.let {
                if (it.isEmpty()) {
                    Toast.makeText(requireActivity(), R.string.no_colleague, Toast.LENGTH_SHORT).show()
                } else {
                    // If the view is already gone, the coroutine returns without building tags.
                    val flowLayout = view?.findViewById<TagFlowLayout>(R.id.fl_colleague) ?: return@launchWhenCreated
                    // The same list backs both the adapter and the click listener, so each tag
                    // position maps to the right colleague.
                    flowLayout.adapter = ColleagueAdapter(it, it, this@TransferOrderFragment)
                    flowLayout.setOnTagClickListener(ColleagueTagClickListener(it, this@TransferOrderFragment))
                }
            }
        }
    }

    fun judgeEnable() {
        requireView().findViewById<TextView>(R.id.transfer_confrim).apply {
            this.isEnabled = colleagueId != -1
        }
    }


    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        getColleague()
        // Throws if the task_id argument is missing; getColleague, started just above, does not
        // read pnoId.
        pnoId = arguments?.getString("task_id")!!
        requireView().findViewById<TitleBar>(R.id.transfer_title).back.setOnClickListener { _mActivity.onBackPressed() }
        requireView().findViewById<TextView>(R.id.transfer_confrim).clickWithTrigger {
            // Checked here too, because the button's enabled state changes only after a tag tap.
            if (colleagueId == -1) {
                Toast.makeText(requireActivity(), R.string.hint_choose_colleague, Toast.LENGTH_SHORT).show()
                return@clickWithTrigger
            }
            transferOrder(colleagueId)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
