/*
 * Lets the user pick a rejection reason and then either hands it back to the calling activity or
 * marks the task as rejected on the server. onViewPrepared reads the fragment arguments and wires
 * the listeners. It then loads the "rejection_category" config items and opens the reason dialog.
 * Picking a reason in that dialog sets selectedItem and enables the submit view. Both submit paths
 * attach the duration of a recent outgoing call to dstPhone, read from the device call log.
 */
package com.velmebex.express.delivery

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.CallLog
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.app.res.R
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.adapter.ConfigListAdapter
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.data.MarkRequestBoy
import com.velmebex.view.click.clickWithTrigger
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import com.velmebex.widget.titlebar.TitleBar
import org.jetbrains.anko.alert
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RejectFragment : LoggingFragment() {
    private val reasonList: ArrayList<ConfigItem> = ArrayList()
    /**
     * Set only by a click on an item in the reason dialog; the submit view's enabled state mirrors
     * whether this is non-null, and both submit paths read it with !!.
     */
    private var selectedItem: ConfigItem? = null
    /**
     * Stays empty unless a non-empty dstPhone argument is supplied; it is compared with call log
     * numbers by exact string equality, so the number formats must match.
     */
    private var dstPhone = ""

    /**
     * Argument keys read by this fragment; callTimeKey is also reused as the extra name for the
     * call duration in the returned intent.
     */
    companion object {
        const val rejectTypeKey = "rejectType"
        const val dstPhoneKey = "dstPhone"
        const val callTimeKey = "callTime"
    }


    override fun getLayoutRes(): Int {
        return R.layout.fragment_reject
    }


    override fun onViewPrepared(v: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<TitleBar>(R.id.titleBar).tvTitle.text = arguments?.getString("title")
        if (!arguments?.getString(dstPhoneKey).isNullOrEmpty()) {
            dstPhone = arguments?.getString(dstPhoneKey)!!
        }
        initListener()
        // Loading waits until the fragment is resumed, and the dialog opens only after the reasons
        // have been appended, so the list is never shown empty because of ordering.
        lifecycleScope.launchWhenResumed {
            val deliveryService = DeliveryHelper.deliveryService
            val list = deliveryService.getConfigItem("rejection_category")!!
            reasonList.addAll(list)
            showRejectDialog()
        }
    }

    private fun initListener() {
        requireView().findViewById<TextView>(R.id.submitTag).clickWithTrigger {
            // With chooseTag set, no network call is made: the caller receives markId 2, the
            // title, the chosen reason, the reject type and the call duration as its result.
            if (arguments?.getBoolean("chooseTag") == true) {
                val intent = Intent()
                intent.putExtra("markId", 2)
                intent.putExtra("markText", arguments?.getString("title"))
                intent.putExtra("rejectReason", selectedItem!!)
                intent.putExtra("rejectType", arguments?.getInt(rejectTypeKey))
                intent.putExtra(callTimeKey, findRecentCallDuration())
                _mActivity.setResult(Activity.RESULT_OK, intent)
                _mActivity.finish()
            } else {
                markOrder()
            }
        }
        requireView().findViewById<TabView>(R.id.rejectReasonView).setOnClickListener {
            showRejectDialog()
        }
        requireView().findViewById<TitleBar>(R.id.titleBar).back.setOnClickListener {
            _mActivity.onBackPressed()
        }
    }

    //24小时内拨打dstPhone的通话时长：取最近一次不少于10秒的通话，没有则取最后扫描到的一次
    private fun findRecentCallDuration():Long?{
        val callLogContentResolver = _mActivity.contentResolver
        // Selects outgoing calls newer than 24 * 3600 * 1000 = 86,400,000 ms before now, newest
        // first, with "limit 200" appended to the sort clause; a null cursor makes the method
        // return null.
        val cursor = callLogContentResolver.query(
            CallLog.Calls.CONTENT_URI,// 表名
            arrayOf(
                CallLog.Calls.NUMBER,//电话号码
                CallLog.Calls.DURATION,//通话时长
                CallLog.Calls.TYPE,//通话类型
                CallLog.Calls.DATE//时间戳
            ),
            //查询条件
            "${CallLog.Calls.TYPE} =${CallLog.Calls.OUTGOING_TYPE}  and ${CallLog.Calls.DATE} > ${(System.currentTimeMillis() - 24 * 3600 * 1000)}",
            null,
            //排序
            "${CallLog.Calls.DATE} DESC  limit 200"//录入到call_log表中的时间戳
        ) ?: return null

        // Example: matching rows of 3 s, 15 s and 40 s, newest first, give 3 and then 15, and the
        // loop stops at 15. Matching rows of only 3 s and 5 s end with 5. No matching row yields
        // null.
        return cursor.use {  cursor ->
            var time: Long? = null
            //从表头开始遍历
            while (cursor.moveToNext()) {
                val duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION))
                val number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER))
                val reallyCall = number == dstPhone
                if (reallyCall) time = duration

                //找到通话时长不少于10秒的拨打记录即停止
                if (duration >= 10 && reallyCall) break

            }
            return@use time
        }

    }

    private fun markOrder() {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        // A Retrofit client is built on each submit against fetchCallUrl(), and the call log is
        // read again here rather than reused.
        lifecycleScope.launchWhenCreated {
            val deliverTaskService = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(DeliverTaskService::class.java)
            // A missing task_id argument is sent as an empty string.
            val taskId = arguments?.getString("task_id") ?: ""
            val data = deliverTaskService.mark(taskId,
                MarkRequestBoy(2, null,
                    rejection_category =  selectedItem!!.id,
                    call_duration =   findRecentCallDuration(),rejection_mode_category =  arguments?.getInt(rejectTypeKey)))
                .awaitFlashResponse()
            // The loading dialog is closed before the result is checked, so it also closes when
            // the request does not succeed.
            loadingDialog.dismiss()
            // Only code 1 finishes the activity with the result; any other outcome leaves the user
            // on this screen to retry.
            if (data?.code == 1) {
                val intent = Intent()
                intent.putExtra("markId", 2)
                intent.putExtra("markText", arguments?.getString("title"))
                intent.putExtra("rejectReason", selectedItem!!)
                _mActivity.setResult(Activity.RESULT_OK, intent)
                _mActivity.finish()
            }
        }
    }

    private fun showRejectDialog() {
        // Declared before the builder so the click listeners inside it can close the dialog, which
        // is assigned from show().
        var dialog: DialogInterface? = null
        dialog = _mActivity.alert {
            val rootView = LinearLayout.inflate(context,
                R.layout.choose_rejectreason_view,
                null)
            val rejectReasonList = rootView.findViewById<ListView>(R.id.rejectReasonList)
            rejectReasonList.adapter = ConfigListAdapter(reasonList)
            // Cancelling keeps any earlier selection, so submit stays enabled if a reason was
            // chosen before.
            rootView.findViewById<TextView>(R.id.cancelChoose).setOnClickListener {
                dialog?.dismiss()
                requireView().findViewById<TextView>(R.id.submitTag).isEnabled =
                    selectedItem != null
            }
            // A pick shows the reason text on the tab, stores the item, closes the dialog and
            // enables submit.
            rootView.findViewById<ListView>(R.id.rejectReasonList)
                .setOnItemClickListener { _, _, position, _ ->
                    requireView().findViewById<TabView>(R.id.rejectReasonView).tvMiddle.text =
                        reasonList[position].text
                    selectedItem = reasonList[position]
                    dialog?.dismiss()
                    requireView().findViewById<TextView>(R.id.submitTag).isEnabled =
                        selectedItem != null
                }
            customView = rootView
        }.show()
        (dialog as? AlertDialog)?.setCancelable(false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
