/*
 * Lets a courier hand an order over to a colleague: an order id arrives through scanResult, a
 * colleague is picked on ChoseColleagueFragment, and the confirm button sends both to
 * TaskService.deliveryTransfer. The fields colleague (-1 when none is picked) and the order id
 * text decide when confirm is enabled, and scanResult, onFragmentResult and the end of
 * transferOrder each recompute that. While a request runs, isShowing makes scanResult drop new
 * scans. On success the order is removed from the cached app data and the screen is reset for the
 * next transfer.
 */
package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.Login
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.express.task.data.TransferRequestBody
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.dialog.MyDialog
import com.velmebex.widget.titlebar.TitleBar
import kotlinx.android.synthetic.main.fragment_transfer_scan.*
import retrofit2.Retrofit

class TransferFragment : BaseScanFragment() {
    /**
     * True from just before the request starts until its finally block, so a scan cannot replace
     * the order id mid-request.
     */
    var isShowing = false
    /**
     * The sentinel -1 means no colleague is chosen; the click guard and every enable check compare
     * against it.
     */
    var colleague = -1
    /**
     * Sent with the transfer request and set back to true after a success.
     */
    var mIsFromScanner = true

    private lateinit var layoutInflater: LayoutInflater
    private lateinit var mChooseColleague: View
    private lateinit var mDialog: MyDialog

    private fun inflateView() {
        // The title bar click dismisses mDialog, which onViewPrepared assigns before calling this.
        mChooseColleague = View.inflate(context, R.layout.deliverytransfer_order, null)
        val title = mChooseColleague.findViewById<TitleBar>(R.id.transfer_title)
        title.setOnclick {
            mDialog.dismiss()
        }
    }

    /**
     * transfer order
     * 转单
     */
    private fun transferOrder() {
        val loadingDialog = LoadingDialog(_mActivity).apply {
            show()
        }
        isShowing = true
        lifecycleScope.launchWhenCreated {
            try {
                // A Retrofit client is built on every transfer, with its base URL read from
                // fetchCallUrl at that moment.
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java)
                    .deliveryTransfer(
                        tab_orderId.tvMiddle.text.toString(),
                        TransferRequestBody(
                            colleague
                        ), mIsFromScanner
                    ).awaitFlashResponse(false, true).apply {
                        // This block runs only when awaitFlashResponse returns; a server error is
                        // thrown as FlashErrorResponse and skips it.
                        Toast.makeText(
                            requireActivity(),
                            com.velmebex.express.courier.R.string.hint_transfer_success,
                            Toast.LENGTH_SHORT
                        ).show()

                        //delete the transfered order
                        //删除转单
                        run deleteOrderFromLocal@{
                            val config = ExpressApplication.instance().mConfig as AppConfigImp
                            var deliveryItem: DeliveryData? = null
                            // Each cached delivery whose pno matches lowers unfinished by one, and
                            // only the last match is kept for removal. Removing it after the loop
                            // avoids changing the list while forEach walks it.
                            config.mAppData?.delivery?.forEach {
                                if (it.pno == tab_orderId.tvMiddle.text.toString()) {
                                    config.mAppData!!.unfinished--
                                    deliveryItem = it
                                }
                            }
                            deliveryItem?.let { config.mAppData?.delivery?.remove(it) }
                        }
                        // Clearing both fields and colleague makes the check in finally come out
                        // false, so confirm stays disabled after a success.
                        tab_orderId.tvMiddle.text = ""
                        tab_action.tvMiddle.text = ""
                        mIsFromScanner = true
                        colleague = -1
                        tv_confrim.isEnabled = false

                    }
            } catch (e: FlashErrorResponse) {
                if (e.errorResponse.code == 100112) {
                    Login.instance.reLogin()
                } else {
                    // Any other error code shows the server's message and keeps the inputs, so the
                    // user can retry.
                    Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_LONG)
                        .show()
                }
            } finally {
                // This runs after success and after any exception, so the loading dialog is always
                // closed and scans are accepted again.
                loadingDialog.dismiss()
                isShowing = false
                // The button is re-enabled so a failed transfer can be retried. A successful
                // transfer has cleared the selection above, so it stays disabled.
                tv_confrim?.isEnabled =
                    colleague != -1 && tab_orderId.tvMiddle.text.isNotEmpty()
            }
        }
    }


    private fun initListener() {
        tv_confrim.apply {
            setOnClickListener {
                val orderId = tab_orderId.tvMiddle.text
                // The same checks run again at click time, because the button state may not match
                // the current inputs.
                if (orderId.isEmpty() || colleague == -1) {
                    Toast.makeText(
                        requireActivity(),
                        R.string.hint_colleague_order_id_notnull,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Disabling before launch stops a second tap from sending a duplicate
                    // transfer.
                    tv_confrim.isEnabled = false
                    transferOrder()
                }
            }
            // Confirm starts disabled until both an order id and a colleague are set.
            isEnabled = false
        }

        tab_action.setOnClickListener {
            // The request code 1122 must match the one checked in onFragmentResult.
            startForResult(ChoseColleagueFragment(), 1122)
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // The result is used only when it is OK and carries data; a missing colleague_id reads as
        // 0, not -1.
        if (requestCode == 1122 && resultCode == Activity.RESULT_OK && data != null) {
            colleague = data.getInt("colleague_id")
            // The id and name are shown together, so id 7 with name "B" becomes "7 B".
            tab_action.tvMiddle.text =
                "$colleague ${data.getString("colleague_name")}"
            tv_confrim.isEnabled =
                tab_orderId.tvMiddle.text.isNotEmpty()
        }
    }

    override fun onViewPrepared(
        view: View?,
        savedInstanceState: Bundle?
    ) {
        super.onViewPrepared(view, savedInstanceState)
        layoutInflater =
            _mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mDialog = MyDialog(context)
        inflateView()
        initListener()
    }

    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        if (isShowing) {
            return
        }
        synchronized(this){
            // A new scan or typed id replaces the current order; confirm then depends only on
            // whether a colleague is already chosen.
            tab_orderId.tvMiddle.text = orderId
            mIsFromScanner = isFromScanner
            tv_confrim.isEnabled =
                colleague != -1
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_transfer_scan
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
