/*
 * Collects a quick-pickup parcel order, shows an optional reminder about value-added services,
 * creates the parcel on the server, writes the result back into the host PickupActivity and
 * removes itself. onViewPrepared fills in default weight and item type for some stores and starts
 * an asynchronous load of promotion tips into promoteContents. submitOrderId reads those tips and
 * may show a dialog before handing off to createParcel. createParcel sends the order, updates the
 * activity's task detail, queues the photo upload, calls savePromoteState and then removes the
 * fragment. The fields showPromoteHint and orderNotCheck carry the dialog choices between these
 * steps.
 */
package com.velmebex.express.bigbar.courier

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.authentication.AuthenticationActivity
import com.velmebex.express.authentication.AuthenticationIdCardFragment
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.freight.InsuranceLayout
import com.velmebex.express.insurance.SpeedLayout
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.OverWeightData
import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.hint.HintDialog
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.PromoteContent
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.workers.ImageType
import com.velmebex.express.workers.UploadTask
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.dialog.HintDialog as WidgetHintDialog
import com.velmebex.widget.tabview.TabView
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.intentFor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

class AddLabelOrderFragment : LabelOrderFragment() {
    private var promoteContents: List<PromoteContent>? = null
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // Defaults apply only when agent_enabled is not true, which includes a null profile or a
        // host that is not a PickupActivity, and only for the listed store ids.
        if ((_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.agent_enabled != true) {
            if (UserDataServiceFileImpl.getInstance().userInfo?.store_id in listOf(
                    "TH01370201",
                    "TH01370202",
                    "TH01370203"
                )
            ) {
                // The stored weight keeps null dimensions, while the label is formatted from a
                // copy with zero dimensions.
                mWeightData =
                    WeightData(500, null, null, null)
                requireView().findViewById<TabView>(R.id.chooseWeight).tvMiddle.text =
                    ParcelTextFormatter
                        .getWeightAndSize(WeightData(500, 0, 0, 0))
                mItemType = ConfigItem(4, getString(R.string.colthes))
                requireView().findViewById<TabView>(R.id.typeChoose).tvMiddle.text =
                    mItemType?.text
            }
        }

        // The defaults are set before the base class prepares the view.
        super.onViewPrepared(view, savedInstanceState)
        // Opens the first chooser still missing a value: the item type picker if no type is set,
        // otherwise the address picker if its text is empty.
        if (mItemType == null) {
            requireView().findViewById<TabView>(R.id.typeChoose).performClick()
        } else if (requireView().findViewById<TabView>(R.id.bgAddress).tvMiddle.text.isNullOrEmpty()) {
            requireView().findViewById<TabView>(R.id.bgAddress).performClick()
        }

        // Runs while the lifecycle is at least CREATED. If the response or its data is null,
        // promoteContents stays null and submitOrderId skips the reminder.
        lifecycleScope.launchWhenCreated {
            val service: TaskService = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TaskService::class.java)

            // Throws if mUserProfile has not been set by the time this coroutine runs.
            val resp = service.getInsureTipList(mUserProfile!!.client_id)
                .awaitFlashResponse()
            resp?.data?.let {
                promoteContents = it.content_list
            }
        }
    }

    /**
     * Set to false by either dialog button, so the reminder is shown at most once for each
     * fragment instance.
     */
    private var showPromoteHint = true
    /**
     * Mirrors the "do not remind" checkbox inside the reminder dialog.
     */
    private var orderNotCheck = false

    /**
     * Stores a per-ticket flag only when that checkbox was ticked. submitOrderId reads the same
     * "<id>_promote_state" key to suppress the reminder for that ticket.
     */
    fun savePromoteState(ticketId: Int) {
        if (orderNotCheck) {
            PrefsUtils.saveAnyObject("${ticketId}_promote_state", true)
        }
    }

    override fun submitOrderId(loadingDialog: LoadingDialog, quickBody: QuickBody) {
        //拦截检查是否需要拦截
        val sb = StringBuilder()
        // Each unchecked service adds the message of the last tip whose content_name contains the
        // matching key.
        if (!promoteContents.isNullOrEmpty()) {
            if (!requireView().findViewById<CheckBox>(R.id.freightInsureCheck).isChecked) {
                promoteContents!!.findLast { it.content_name.contains("freight_insure") }?.message?.let { sb.append(it + "\n") }
            }
            //是否勾选了保价
            if (!requireView().findViewById<InsuranceLayout>(R.id._insurance_layout).getIsEnable()) {
                promoteContents!!.findLast { it.content_name.contains("declare_insure") }?.message?.let { sb.append(it + "\n") }
            }
            // The speed tip applies only when speed data exists. Its message is a format string
            // that receives the theoretical finish time and the cut-off time, in that order, and
            // no newline is added after it.
            if (!requireView().findViewById<SpeedLayout>(R.id._speed_layout).isChecked() && mSpeedData != null) {
                val message = promoteContents!!.findLast { it.content_name.contains("speed") }?.message
                if (message != null) sb.append(
                    String.format(
                        message,
                        mSpeedData!!.theoretical_finished_at_text,
                        mSpeedData!!.speed_cut_time_text
                    )
                )
            }
        }
        //已经显示过了应该不再显示了
        //获取需要显示的包裹ID下单时存入的
        val ticketId = (_mActivity as? PickupActivity)?.mPickTaskDetail?.id
        // The reminder needs some text, must not have been dismissed in this instance, and needs
        // the stored flag for the ticket to be unset. A ticket id of -1 always bypasses the stored
        // flag. A null id reads the key "null_promote_state".
        if (sb.isNotBlank() && showPromoteHint && (PrefsUtils.getAnyObject(
                "${ticketId}_promote_state",
                Boolean::class.java
            ) != true || ticketId == -1)
        ) {
            HintDialog(_mActivity).apply {
                // The collected tips go after a prompt and are wrapped in 【 】 brackets.
                setMessage(getString(R.string.please_ask_the_following) + ":\n" + '【' + getString(
                    R.string.do_you_need_to_buy_value_added_servece
                ) + '\n' + sb.toString() + '】')
                hintView.findViewById<CheckBox>(R.id._order_not_check)
                    .setOnCheckedChangeListener { _, isChecked ->
                        orderNotCheck = isChecked
                    }
                setListener(object : WidgetHintDialog.ButtonClickListener {
                    // The left button continues creating the order with the same body and loading
                    // dialog.
                    override fun leftClick() {
                        showPromoteHint = false
                        createParcel(quickBody, loadingDialog)
                    }

                    // The right button abandons this submission and hands control back through
                    // judgeSubmit(false).
                    override fun rightClick() {
                        loadingDialog.dismiss()
                        showPromoteHint = false
                        judgeSubmit(false)
                    }

                })
            }.show()
            // Order creation now waits for a dialog button.
            return
        }
        createParcel(quickBody, loadingDialog)
    }

    private fun createParcel(
        quickBody: QuickBody,
        loadingDialog: LoadingDialog
    ) {

        // Both ids are null when the host is not a PickupActivity.
        quickBody.ticket_pickup_id = (_mActivity as? PickupActivity)
            ?.mQuickPickupDetail?.ticket_pickup_id
        quickBody.pickup_approve_record_id =
            (_mActivity as? PickupActivity)?.mPickTaskDetail?.pickup_approve_record_id

        //开始下单
        lifecycleScope.launchWhenCreated {
            try {
                loadingDialog.show()
                val parcelService: ParcelService = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                // Parses the response as ResponseData<OverWeightData?>. Failures are handled by
                // the FlashErrorResponse and IOException catch blocks below.
                val resp =
                    parcelService.quickPickCreate(quickBody)
                        .awaitFlashResponse(
                            throwOnUnhandled = true,
                            throwOnIo = true,
                            type = object : TypeToken<ResponseData<OverWeightData?>>() {}.type
                        )

                // On success, the host's task detail is updated on the main thread. The task is
                // marked startable, given the new pickup id, and set to category 3.
                resp?.let {
                    //存回新的运单信息到详情中,然后通过SrcPhoto的状态来分辨是提货照还是运单照
                    withContext(Dispatchers.Main) {
                        (_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled = true
                        (_mActivity as? PickupActivity)?.mPickTaskDetail?.id = it.data.ticket_pickup_id
                        (_mActivity as? PickupActivity)?.mPickTaskDetail?.pickup_category = 3
                        (_mActivity as? PickupActivity)?.mPickGetFinishTask = false
                        (_mActivity as? PickupActivity)?.mQuickPickupDetail.let { detail ->
                            if (it.data.ticket_pickup_id != null) {
                                detail?.ticket_pickup_id = it.data.ticket_pickup_id
                            }
                            // Inserting at index 0 keeps the newest parcel first in the collected
                            // list.
                            detail?.collected_parcels?.add(0, it.data.parcel_info)
                            detail?.total_amount = it.data.total_amount
                            detail?.receivable_amount = it.data.receivable_amount
                            detail?.deducted_total_amount = it.data.deducted_total_amount
                            detail?.deductions_amount = it.data.deductions_amount
                            detail?.total_weight = it.data.total_weight
                            detail?.ticket_pickup_id = it.data.ticket_pickup_id
                            detail?.coupon_use_amount = it.data.coupon_use_amount
                            detail?.vat_cod_poundage_amount = it.data.vat_cod_poundage_amount
                        }
                        //封装下最新的任务参数
                        val images = ArrayList<ImageType>()
                        // Destination photos are flagged false and source photos true, so the
                        // upload worker can tell the two image kinds apart.
                        mDstSelectionPhotos.forEach { s ->
                            images.add(ImageType(s.path, false))
                        }
                        mSrcSelectedPhotos.forEach { s ->
                            images.add(ImageType(s.path, true))
                        }

                        // The upload work is named by the new parcel's pno and tagged with the bar
                        // code.
                        UploadTask.Builder().setImages(*images.toTypedArray())
                            .setWorkUniqueName(it.data.parcel_info.pno)
                            .setTaskInfo(quickBody.parcel_bar_code, quickBody.parcel_bar_code.toString())
                            .build()
                            .enqueue(_mActivity.applicationContext)
                        // Uses the new pickup id, the same key that submitOrderId checks next
                        // time.
                        savePromoteState(it.data.ticket_pickup_id)
                    }
                    //更新动作完成,回到UI线程,任务完成
                    //把自身删除移除返回上一层
                    fragmentManager?.beginTransaction()?.remove(this@AddLabelOrderFragment)
                        ?.commitNow()
                }
                // A null response creates nothing and returns control to the form.
                if (resp == null) judgeSubmit(false)

            } catch (e: FlashErrorResponse) {
                // Codes 101855 and 101856 show the server message through the typed error. Code
                // 102411 opens authentication with state 3 and 102412 with the default state 0.
                // Any other code just shows its message.
                when (e.errorResponse.code) {
                    101855, 101856 -> {
                        val errorData = e.errorResponse as ResponseData<OverWeightData?>
                        Toast.makeText(
                            requireActivity(),
                            errorData.message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    102411 -> toAuthentication(3)
                    102412 -> toAuthentication()
                    else ->
                        Toast.makeText(
                            requireActivity(),
                            e.errorResponse.message,
                            Toast.LENGTH_LONG
                        ).show()
                }
                // Every server error path returns control to the form after its handling.
                judgeSubmit(false)
            } catch (_: IOException) {
                Toast.makeText(
                    requireActivity(),
                    R.string.network_is_unreachable,
                    Toast.LENGTH_SHORT
                ).show()
                judgeSubmit(false)
            } finally {
                // Runs on every path, including success, so the loading dialog never stays open.
                loadingDialog.dismiss()
            }

        }
    }

    /**
     * Opens AuthenticationActivity with the id-card fragment named by class, passing the
     * customer's id, mobile and type, with customerType defaulting to 0. The result comes back
     * under request code 401.
     */
    fun toAuthentication(status: Int = 0) {
        startActivityForResult(requireActivity().intentFor<AuthenticationActivity>(
            "fragment_class_name" to AuthenticationIdCardFragment::class.java.canonicalName,
            "params" to Bundle().apply {
                putInt("approveState", status)
                putString("customerId", (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.client_id)
                putString("mobile", (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.major_mobile)
                putInt("customerType", (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.customer_type_category ?: 0)
            }
        ), 401)
    }


    /**
     * Creates the fragment with no arguments. All of its inputs come from the host activity.
     */
    companion object Factory {
        fun newInstance(): AddLabelOrderFragment {
            return AddLabelOrderFragment()
        }
    }

}
