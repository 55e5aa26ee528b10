/*
 * Shows a quick-type pickup task, fills in its counts, amounts and button states, and takes the
 * courier through completing the pickup. The detail comes from the fragment arguments, from the
 * host PickupActivity's mQuickPickupDetail cache, or from the getQuickList call. All rendering and
 * completion code reads that shared cache, so it must be filled before they run. Completion runs
 * from a confirm dialog, through an optional second confirm and an optional unfinished-order check
 * that can open a cancel-parcel screen, to finishTask. Child screens report back through
 * onFragmentResult, and each network call builds its own Retrofit client inside lifecycleScope.
 */
package com.velmebex.express.pickup.type3

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.award.R
import com.velmebex.award.api.AwardService
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.bigbar.BaseQuickFragment
import com.velmebex.express.lazada.LazadaCancelReasonBody
import com.velmebex.express.lazada.LazadaService
import com.velmebex.express.lazada.LazadaUnfinishData
import com.velmebex.express.lazada.ShopeeService
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.pickup.BasePickDetailFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.lazada.LazadaCancelParcelFragment
import com.velmebex.express.pickup.shopee.ShopeeCancelParcelFragment
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.PickupDetailData
import com.velmebex.express.task.data.SHIP_ID
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.dialog.AwardDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.input.DensityUtils
import com.velmebex.widget.tabview.TabView
import org.jetbrains.anko.alert
import retrofit2.Retrofit

/**
 * Expects its host to be a PickupActivity. With any other host the as? casts give null, and the !!
 * reads of mPickTaskDetail or mQuickPickupDetail then throw NullPointerException.
 */
class QuickPickDetailFragment : BasePickDetailFragment() {

    /**
     * Picks the detail source in order: a PickupDetailData passed in the arguments, then the
     * activity cache, then the server. A non-null callback or forceLoadServer skips the arguments,
     * so callers that need fresh or cached data get it before their callback runs.
     */
    override fun getPickDetail(forceLoadServer: Boolean, callback: Function0<Unit>?) {
        requireView().findViewById<TabView>(R.id.unPickupNumber).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvPickup).text =
            resources.getString(com.velmebex.express.courier.R.string.pick_up)

        //非强制刷新时，如果有传参，则直接使用数据
        arguments?.getSerializable(DETAIL_ARG_KEY)?.let {
            // Only the plain, non-forced call with no callback uses the argument copy. It is
            // written into the activity cache so later reads see the same object.
            if (!forceLoadServer && callback == null && it is PickupDetailData) {
                (_mActivity as? PickupActivity)?.mQuickPickupDetail = it
                detailDisplay()
                return
            }
        }

        // A cached detail whose id is -1 counts as not loaded and falls through to a server fetch.
        if ((_mActivity as? PickupActivity)?.mQuickPickupDetail != null
                && (_mActivity as? PickupActivity)?.mQuickPickupDetail?.id != -1 && !forceLoadServer) {
            // On the cache path the callback runs before detailDisplay, not after it as on the
            // server path.
            callback?.invoke()
            detailDisplay()
        } else {
            // forceLoadServer doubles as refreshAward, so a forced reload also fetches the award
            // info. mPickTaskDetail must be set here or the !! throws.
            getDataWithTaskId((_mActivity as? PickupActivity)?.mPickTaskDetail!!.id, forceLoadServer, callback)
        }
    }

    /**
     * Loads the quick pickup detail for a task id behind a non-cancelable loading dialog. Only a
     * response with code 1 and non-null data updates the cache, refreshes the screen and calls the
     * callback.
     */
    private fun getDataWithTaskId(taskId: Int, refreshAward: Boolean = false, callback: Function0<Unit>?) {
        val dialog = LoadingDialog(_mActivity)
        dialog.setCancelable(false)
        dialog.show()
        lifecycleScope.launchWhenCreated {

            val service = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl()).build()
                .create(ParcelService::class.java)
            val response = service.getQuickList(taskId.toString()).awaitFlashResponse()
            // The dialog closes as soon as the await returns, before the response is checked, so a
            // failed load leaves no dialog behind.
            dialog.dismiss()
            // With a null response, a code other than 1 or null data, nothing changes and the
            // callback is never called. toDisplayPickupList then opens no list.
            response?.let { quickResponse ->
                if (quickResponse.code == 1) {
                    quickResponse.data?.let {
                        if (refreshAward) getPickAwardNumber(taskId.toString())
                        (_mActivity as? PickupActivity)?.mQuickPickupDetail = it
                        detailDisplay()
                        callback?.invoke()
                    }
                }
            }
        }
    }

    /**
     * Writes the cached detail into the TabViews and sets the enabled state of the pickup,
     * complete and cancel-task buttons.
     */
    override fun detailDisplay() {
        //如果view销毁了，不允许刷新数据
        if (view?.findViewById<TabView>(R.id.parcelNumber)?.tvMiddle == null) return

        val pickupDetail = (_mActivity as? PickupActivity)?.mQuickPickupDetail
        pickupDetail?.let {
            requireView().findViewById<TabView>(R.id.parcelNumber).tvMiddle.text = it.collected_parcels.size.toString()

            // State 2 is treated as a finished task and disables further pickup.
            requireView().findViewById<TextView>(R.id.tvPickup).isEnabled =
                    it.state != 2
            // Checked top to bottom. For example, state 1 with 0 parcels, a ticket_pickup_id of 55
            // and channel_category 7 reaches the last branch and enables the button. The same task
            // with a null ticket_pickup_id stays disabled. judgeCompleteEnable repeats these same
            // rules.
            requireView().findViewById<TextView>(R.id.tvCompletePickup).isEnabled = when {
                //如果是已完成的任务，则不允许完成按钮可以点击
                it.state == 2 -> false

                //如果包裹不为0，则支持完成揽件
                it.collected_parcels.isNotEmpty() -> true

                //如果包裹为0，只有快捷型支持完成揽件。其余置灰
                it.ticket_pickup_id == null || it.collected_parcels.isNotEmpty() -> false

                //此时判断是否为快捷型的任务，是快捷型则支持完成按钮，不是则置灰
                else -> (_mActivity as? PickupActivity)?.mPickTaskDetail?.channel_category == 7
            }

            // Money and weight rows are filled only when client_id matches neither SHIP_ID nor
            // "AA0217" (ignoring case) and settlement_category is not 2. Otherwise they keep
            // whatever text they already had.
            if (!SHIP_ID.equals(it.profile_info?.client_id,true) && !"AA0217".equals(it.profile_info?.client_id,true)
                && it.profile_info?.settlement_category != 2) {
                // Values of zero or below show "0" instead of a formatted value. For example,
                // total_weight 0 gives "0", while a positive weight goes through getWeightText.
                requireView().findViewById<TabView>(R.id.totalWeight).tvMiddle.text =
                        if (it.total_weight > 0) ParcelTextFormatter.getWeightText(it.total_weight) else "0"
                requireView().findViewById<TabView>(R.id.totalPrice).tvMiddle.text =
                        if (it.receivable_amount > 0) ParcelTextFormatter.getMoneyText(it.receivable_amount) else "0"
                requireView().findViewById<TabView>(R.id.deduction).tvMiddle.text =
                        if (it.deductions_amount > 0) "-" + ParcelTextFormatter.getMoneyText(it.deductions_amount) else "0"
                requireView().findViewById<TabView>(R.id.discount).tvMiddle.text =
                        if (it.coupon_use_amount > 0) "-" + ParcelTextFormatter.getMoneyText(it.coupon_use_amount) else "0"
                requireView().findViewById<TabView>(R.id.actualAmount).tvMiddle.text =
                        if (it.total_amount > 0) ParcelTextFormatter.getMoneyText(it.total_amount) else "0"

                requireView().findViewById<TabView>(R.id.deduction).tvMiddle.setTextColor(
                    resources.getColor(
                        if (it.deductions_amount > 0) com.velmebex.express.update.R.color.color_ff00
                        else com.velmebex.express.update.R.color.color_666
                    )
                )
                requireView().findViewById<TabView>(R.id.discount).tvMiddle.setTextColor(
                    resources.getColor(
                        if (it.coupon_use_amount > 0) com.velmebex.express.update.R.color.color_ff00
                        else com.velmebex.express.update.R.color.color_666
                    )
                )
                requireView().findViewById<TabView>(R.id.codVat).tvMiddle.text = if (it.vat_cod_poundage_amount > 0)
                    ParcelTextFormatter.getMoneyText(it.vat_cod_poundage_amount) else "0"
            }

            // Cancel-task is enabled only when no parcel has been collected, the task id is not -1
            // and the task state is not STATE_FINISH.
            requireView().findViewById<TextView>(R.id._cancel_task).isEnabled =
                //如果上门件数为0，并且任务是新的,可以显示拒绝按钮 快捷型不能显示
                (it.collected_parcels.isEmpty() || it.collected_parcels == null) &&
                        ((_mActivity as? PickupActivity)?.mPickTaskDetail?.id != -1) &&
                        ((_mActivity as? PickupActivity)?.mPickTaskDetail?.state != PickupData.STATE_FINISH)
        }
        // RESULT_OK is set every time the view is alive, even when no detail is cached.
        _mActivity.setResult(Activity.RESULT_OK)
    }

    // 显示完成揽件确认框
    override fun hintCompeteInfo() {
        // Declared before alert builds it because the button listeners are created inside the
        // builder. They read dialog only when clicked, after it has been assigned.
        var dialog: DialogInterface? = null
        dialog = requireActivity().alert {
            val hint_complete_view =
                LayoutInflater.from(context).inflate(com.velmebex.express.courier.R.layout.hint_view, null)
            //确认提示信息
            hint_complete_view.findViewById<TextView>(R.id.tvHint).text = StringBuilder().apply {
                append(getString(com.velmebex.express.courier.R.string.confirmInfo))
                append("\n\n")
                append(getString(com.velmebex.express.courier.R.string.parcel_numbers))
                append(":")
                // The count is the size of collected_parcels in the cached detail at the moment
                // the dialog opens.
                append((_mActivity as? PickupActivity)?.mQuickPickupDetail?.collected_parcels?.size)
                append(" \n")

                // Uses the same client test as detailDisplay. The total line is added only for
                // other clients whose settlement_category is not 2.
                val ship = SHIP_ID.equals(
                    (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.client_id,
                    true
                ) ||
                        "AA0217".equals(
                            (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.client_id,
                            true
                        )

                if (!ship) {
                    if ((_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.settlement_category != 2) {
                        append("${getString(com.velmebex.express.courier.R.string.totoal)}：")
                        append(ParcelTextFormatter.getMoneyText((_mActivity as? PickupActivity)?.mQuickPickupDetail?.total_amount ?: 0))
                    }
                }

            }.toString()

            hint_complete_view.findViewById<TextView>(R.id.leftBtn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        dialog?.dismiss()
                        // Closing without confirming recomputes the complete button from the
                        // cache.
                        judgeCompleteEnable()
                    }
                })
            hint_complete_view.findViewById<TextView>(R.id.rightBtn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        dialog?.dismiss()
                        // Only finished == false asks for the second confirmation. true or a null
                        // detail goes straight to pickComplete.
                        if ((_mActivity as? PickupActivity)?.mQuickPickupDetail?.finished == false) {
                            hintCompeteInfoComfirm()
                        } else {
                            pickComplete()
                        }
                    }
                })
            customView = hint_complete_view
            onCancelled {
                // Cancelling with back or an outside touch also recomputes the button state.
                judgeCompleteEnable()
            }
        }.show()
    }

    // 判断完成揽件按钮是否可点击
    override fun judgeCompleteEnable() {
        // Sets the complete button from the cached detail using the same rule chain as
        // detailDisplay. With no cached detail the button is disabled.
        val item = (_mActivity as? PickupActivity)?.mQuickPickupDetail
        requireView().findViewById<TextView>(R.id.tvCompletePickup).isEnabled =
            item?.let {
            when {
                //如果是已完成的任务，则不允许完成按钮可以点击
                it.state == 2 -> false

                //如果包裹不为0，则支持完成揽件
                it.collected_parcels.isNotEmpty() -> true

                //如果包裹为0，只有快捷型支持完成揽件。其余置灰
                it.ticket_pickup_id == null || it.collected_parcels.isNotEmpty() -> false

                //此时判断是否为快捷型的任务，是快捷型则支持完成按钮，不是则置灰
                else -> (_mActivity as? PickupActivity)?.mPickTaskDetail?.channel_category == 7
            }
        } ?: false
    }

    // 完成揽件
    override fun pickComplete() {
        // Shows a loading dialog that an outside touch cannot close. When
        // lazada_query_unfinished_order_enabled is set, it first asks the server for unfinished
        // orders; otherwise it finishes the task directly.
        val dialog = LoadingDialog(_mActivity)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        lifecycleScope.launchWhenCreated {
            val activity = _mActivity as? PickupActivity
            val detail = activity?.mQuickPickupDetail

            // The unfinished-order check runs only when the cached detail enables it and the host
            // is a PickupActivity.
            if (detail != null && detail.lazada_query_unfinished_order_enabled && activity != null) {
                val pickTaskDetail = activity.mPickTaskDetail
                // special_customer_type picks the service: 1 or null uses LazadaService and 2 uses
                // ShopeeService. Both send ticket_pickup_id as a string.
                val response = when (pickTaskDetail?.special_customer_type) {
                    1, null -> {
                        val service = Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl()).build().create(LazadaService::class.java)
                        service.checkUnfinished(
                            (_mActivity as? PickupActivity)?.mQuickPickupDetail!!.ticket_pickup_id.toString()
                        ).awaitFlashResponse()
                    }
                    2 -> {
                        val service = Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl()).build().create(ShopeeService::class.java)
                        service.checkUnfinished(
                            (_mActivity as? PickupActivity)?.mQuickPickupDetail!!.ticket_pickup_id.toString()

                        ).awaitFlashResponse()
                    }
                    else -> {
                        // Any other type gives no response, so the code skips the cancel screen
                        // and goes to finishTask.
                        null
                    }
                }

                dialog.dismiss()
                response?.let {
                    // When code is 1 and pno_list has entries, the matching cancel-parcel screen
                    // opens with the returned data. Its request code, 1025 or 1026, is what
                    // onFragmentResult uses to submit the cancel reasons.
                    if (it.code == 1 && it.data?.pno_list?.isNotEmpty() == true) {
                        when (pickTaskDetail?.special_customer_type) {
                            1, null -> {
                                val fragment =
                                    LazadaCancelParcelFragment().apply {
                                        mCancelData = it.data!!
                                    }
                                startForResult(fragment, 1025)
                            }
                            2 -> {
                                val fragment =
                                    ShopeeCancelParcelFragment().apply {
                                        mCancelData = it.data!!
                                    }
                                startForResult(fragment, 1026)
                            }
                        }

                        // Leaves without finishing. Completion then waits for the cancel screen's
                        // result in onFragmentResult.
                        return@launchWhenCreated
                    }
                }
            }

            // Reached when the check is off, returns nothing useful, or finds no unfinished
            // orders.
            finishTask(dialog)
        }
    }

    /**
     * Completes the quick pickup by ticket_pickup_id. It suspends inside the caller's coroutine
     * and closes the dialog it is given once the call returns.
     */
    private suspend fun finishTask(dialog: LoadingDialog) {
        //直接按照单号完成任务
        val service = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl()).build().create(ParcelService::class.java)
        val response =
            service.completeQuickPick(((_mActivity as? PickupActivity)?.mQuickPickupDetail!!.ticket_pickup_id.toString()))
                .awaitFlashResponse()
        dialog.dismiss()
        // Runs before finished is set. The button is recomputed from the state, parcels and
        // channel that are already cached.
        judgeCompleteEnable()
        response?.let {
            if (it.code == 1) {
                // Success reports completion, marks the cached detail finished, and removes the
                // saved key for this ticket. For ticket 812 that key is "T3_Pickup_812".
                completeSuccess((_mActivity as? PickupActivity)?.mQuickPickupDetail!!.ticket_pickup_id.toString())
                (_mActivity as? PickupActivity)?.mQuickPickupDetail!!.finished = true
                PrefsUtils.removeOneData("T3_Pickup_${(_mActivity as? PickupActivity)?.mQuickPickupDetail!!.ticket_pickup_id}")
            }
        }
    }

    /**
     * Fetches award info for the given id. An AwardDialog is built only when code is 1,
     * bool_display is true, bool_reward and bool_show are both "1", and reward_amount is above 0.
     */
    override fun getPickAwardNumber(id: String) {
        lifecycleScope.launchWhenCreated {
            Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl()).build()
                .create(AwardService::class.java)
                .getPickupAwardInfo(id)
                .awaitFlashResponse()
                ?.let {
                    if (it.code == 1) {
                        it.data?.let { task ->
                            if (task.bool_display && task.bool_reward == "1" && task.bool_show == "1") {
                                if (task.reward_amount > 0) {

                                    // When parcel_weighing_category is 3, a fixed text replaces
                                    // the amount. The unit is hidden, addAward is made invisible
                                    // but still takes space, and the awardNumber text shrinks to
                                    // 7sp.
                                    if ((_mActivity as? PickupActivity)?.mQuickPickupDetail?.parcel_weighing_category == 3) {
                                        val dialog = AwardDialog(
                                            _mActivity,
                                            getString(com.velmebex.express.courier.R.string.commission_will_be_settled_after_package_wegiht),
                                            tips = ""
                                        )
                                        dialog.setOwnerActivity(_mActivity)
                                        dialog.findViewById<TextView>(com.velmebex.express.update.R.id.awardNumber).run {
                                            dialog.findViewById<TextView>(com.velmebex.express.courier.R.id._unit).visibility = View.GONE
                                            dialog.findViewById<TextView>(com.velmebex.express.update.R.id.addAward).visibility = View.INVISIBLE
                                            textSize = DensityUtils.getSp(7).toFloat()
                                        }
                                    } else {
                                        //可以正常显示
                                        AwardDialog(
                                            _mActivity,
                                            ParcelTextFormatter.getMoneyTextOne(task.reward_amount)
                                                .toString(),
                                            tips = task.reward_msg
                                        ).run {
                                            setOwnerActivity(_mActivity)
                                        }
                                    }

                                }
                            }


                        }
                    }
                }

        }
    }

    override fun toPickupParcel() {
        // The pickup button is disabled first. If no detail is cached, the fill-order screen does
        // not open and the button stays disabled until the next detailDisplay.
        requireView().findViewById<TextView>(R.id.tvPickup).isEnabled = false
        if ((_mActivity as? PickupActivity)?.mQuickPickupDetail != null) {
            startForResult(BaseQuickFragment(), REQUEST_CODE_FILL_ORDER)
        }
    }

    /**
     * Second confirmation, shown when the customer is not yet marked finished. Confirming runs
     * pickComplete; the other button also closes the host activity.
     */
    fun hintCompeteInfoComfirm() {
        var dialog: DialogInterface? = null
        dialog = requireActivity().alert {
            val contentView =
                LayoutInflater.from(context)
                    .inflate(com.velmebex.express.courier.R.layout.hint_complete_view, null)
            contentView.findViewById<TextView>(R.id.tv_hint)
                .text = getString(com.velmebex.express.courier.R.string.current_customer_not_received_hint)
            contentView.findViewById<TextView>(R.id.left_btn).text = getString(com.velmebex.express.courier.R.string.complete_pick_confirm)
            contentView.findViewById<TextView>(R.id.left_btn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Disabling the button blocks a second tap from starting pickComplete
                        // twice.
                        contentView.findViewById<TextView>(R.id.left_btn).isEnabled = false
                        dialog?.dismiss()
                        pickComplete()
                    }
                })
            contentView.findViewById<TextView>(R.id.right_btn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        dialog?.dismiss()
                        judgeCompleteEnable()
                        // Closes the whole host activity without completing the task.
                        this@QuickPickDetailFragment._mActivity.finish()
                    }
                })
            contentView.findViewById<ImageView>(R.id.close).apply {
                visibility = View.VISIBLE
                // The close icon is shown only in this dialog. It dismisses the dialog and
                // restores the button state, like a cancel.
                this.setOnClickListener {
                    dialog?.dismiss()
                    judgeCompleteEnable()
                }
            }
            onCancelled {
                judgeCompleteEnable()
            }

            customView = contentView
        }.show()
    }

    override fun toDisplayPickupList() {
        // Passing a callback skips the argument path, so the list opens only once cached or
        // fetched detail exists, and only if the fragment is attached and the activity is not
        // finishing.
        getPickDetail(false) {
            if (!isDetached && !_mActivity.isFinishing)
                startForResult(
                    QuickParcelListFragment(), 1022
                )
        }
    }

    companion object {
        /**
         * Arguments key under which a caller can pass a ready PickupDetailData for getPickDetail
         * to use without a network call.
         */
        const val DETAIL_ARG_KEY = "type3_detail"
    }


    /**
     * After any child screen returns, a known task of customer type 1 or 2 is reloaded from the
     * server without the award refresh. Results 1025 and 1026 also submit the chosen cancel
     * reasons and then finish the task.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)

        (_mActivity as? PickupActivity)?.mPickTaskDetail!!.let {
            // Runs for every request code, including 1022 and REQUEST_CODE_FILL_ORDER, but only
            // when the task id is not -1.
            if (it.id != -1 && it.special_customer_type in 1..2) {
                //更新当前列表数据
                getDataWithTaskId((_mActivity as? PickupActivity)?.mPickTaskDetail!!.id, callback = null)
            }
        }

        // A missing or non-list "cancel_data" extra skips the submission, so the task is not
        // finished here.
        if (requestCode == 1025 || requestCode == 1026) {
            (data?.getSerializable("cancel_data") as? List<com.velmebex.express.lazada.LazadaCancelData>)?.let { cancelList ->
                val signer = data?.getString("cancel_signer")
                lifecycleScope.launchWhenCreated {
                    val loadingDialog = LoadingDialog(_mActivity)
                    loadingDialog.setCancelable(false)
                    loadingDialog.show()
                    // The current special_customer_type picks the service, not the request code.
                    // Type 1 or null also sends the signer as a one-item list when present, and
                    // type 2 always sends null.
                    val response = when (((_mActivity as? PickupActivity)?.mPickTaskDetail?.special_customer_type)) {
                        1, null -> {
                            Retrofit.Builder()
                                .client(OKHttpWrapper.getClientInstance())
                                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                                .baseUrl(fetchCallUrl()).build()
                                .create(LazadaService::class.java)
                                .commitCancelReason(
                                    LazadaCancelReasonBody(
                                        (_mActivity as? PickupActivity)?.mQuickPickupDetail?.ticket_pickup_id!!,
                                        cancelList,
                                        signer?.let { listOf(signer) }
                                    )
                                ).awaitFlashResponse()
                        }
                        2 -> {
                            Retrofit.Builder()
                                .client(OKHttpWrapper.getClientInstance())
                                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                                .baseUrl(fetchCallUrl())
                                .build()
                                .create(ShopeeService::class.java)
                                .commitCancelReason(
                                    LazadaCancelReasonBody(
                                        (_mActivity as? PickupActivity)?.mQuickPickupDetail?.ticket_pickup_id!!,
                                        cancelList,
                                        null
                                    )
                                ).awaitFlashResponse()
                        }
                        else -> {
                            // Other types close the dialog and submit nothing.
                            loadingDialog.dismiss()
                            return@launchWhenCreated
                        }
                    }
                    loadingDialog.dismiss()
                    // Only code 1 goes on to finishTask, which reuses the dialog that was just
                    // dismissed and dismisses it again.
                    if (response?.code == 1) finishTask(loadingDialog)
                }
            }
        }
    }
}
