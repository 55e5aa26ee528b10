/*
 * Shows the type-five pickup summary kept on PickupActivity and drives completion of that pickup.
 * getPickDetail builds a Retrofit TypeFiveService, fetches the detail, stores it on the activity
 * as mTypeFivePickDetail and renders it with detailDisplay. pickComplete posts finishPickup and
 * then fetches again with the award flag set. Rendering and the complete-button rule both read the
 * activity's mPickTaskDetail and mTypeFivePickDetail. hintCompeteInfo asks for confirmation before
 * pickComplete runs, and its cancel paths call judgeCompleteEnable again.
 */
package com.velmebex.express.pickup.type5

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.BasePickDetailFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type5.pickup.TypeFiveScanFragment
import com.velmebex.express.task.TypeFiveService
import com.velmebex.express.task.data.SHIP_ID
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import org.jetbrains.anko.alert
import retrofit2.Retrofit

class TypeFivePickupDetailFragment : BasePickDetailFragment() {
    /**
     * On view prepared.
     *
     * @param view               the view
     * @param savedInstanceState the saved instance state
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // Hides the uncollected-count row once the base setup has run; detailDisplay still writes
        // into it, so the value is set but not shown.
        this.view!!.findViewById<TabView>(R.id.unPickupNumber).visibility = View.GONE
    }

    override fun detailDisplay() {
        // These nested checks make the method do nothing when there is no view or the row has no
        // middle text, for example when a fetch finishes without a view.
        if (view?.findViewById<TabView>(R.id.unPickupNumber) != null) {
            if (view!!.findViewById<TabView>(R.id.unPickupNumber).tvMiddle != null) {
                val mActivity = _mActivity as? PickupActivity
                val mTypeFivePickDetail = mActivity?.mTypeFivePickDetail
                if (mTypeFivePickDetail != null) {
                    view!!.findViewById<TabView>(R.id.unPickupNumber).tvMiddle
                        .text = mTypeFivePickDetail.not_collected_parcel_number.toString()
                    view!!.findViewById<TabView>(R.id.parcelNumber).tvMiddle
                        .text = mTypeFivePickDetail.collected_parcel_number.toString()
                    // Same rule as judgeCompleteEnable. With 3 collected, state 1 enables the
                    // button and state 2 disables it. With 0 collected, it is enabled only for
                    // channel_category 5 with an id other than -1 and a state other than 2. A
                    // negative count always disables it.
                    view!!.findViewById<TextView>(R.id.tvCompletePickup).isEnabled = when {
                        mTypeFivePickDetail.collected_parcel_number > 0 -> mTypeFivePickDetail.state != 2
                        mTypeFivePickDetail.collected_parcel_number != 0 -> false
                        (_mActivity as? PickupActivity)?.mPickTaskDetail?.channel_category == 5 && mTypeFivePickDetail.id != -1 -> mTypeFivePickDetail.state != 2
                        else -> false
                    }
                    // For settlement_category 2, or for the two client ids checked below, the
                    // whole money block is skipped, so those rows keep whatever text they already
                    // had.
                    if (mActivity?.mPickTaskDetail?.settlement_category != 2) {
                        //结算类型为2时不显示金额
                        if (SHIP_ID.equals(mTypeFivePickDetail.profile_info?.client_id, ignoreCase = true) || "AA0217".equals(mTypeFivePickDetail.profile_info?.client_id, ignoreCase = true)) {
                            //Ship客户不显示总金额
                        } else {
                            // A zero or negative weight or amount shows a plain "0" instead of
                            // formatted text.
                            view!!.findViewById<TabView>(R.id.totalWeight).tvMiddle
                                .text = if (mTypeFivePickDetail.total_weight > 0) ParcelTextFormatter.getWeightText(mTypeFivePickDetail.total_weight) else "0"
                            view!!.findViewById<TabView>(R.id.totalPrice).tvMiddle
                                .text = if (mTypeFivePickDetail.receivable_amount > 0) ParcelTextFormatter.getMoneyText(mTypeFivePickDetail.receivable_amount) else "0"
                            // Deduction and discount get a leading minus only when positive, so
                            // 150 shows as "-" plus the formatted 150, while 0 shows as "0".
                            view!!.findViewById<TabView>(R.id.deduction).tvMiddle
                                .text = if (mTypeFivePickDetail.deductions_amount > 0) "-" + ParcelTextFormatter.getMoneyText(mTypeFivePickDetail.deductions_amount) else "0"
                            view!!.findViewById<TabView>(R.id.discount).tvMiddle
                                .text = if (mTypeFivePickDetail.coupon_use_amount > 0) "-" + ParcelTextFormatter.getMoneyText(mTypeFivePickDetail.coupon_use_amount) else "0"

                            // Unlike the rows above, the actual amount is always formatted, even
                            // when it is zero or negative.
                            view!!.findViewById<TabView>(R.id.actualAmount).tvMiddle
                                .text = ParcelTextFormatter.getMoneyText(mTypeFivePickDetail.total_amount)
                            // Deduction and discount switch to color_ff00 only when something is
                            // taken off; otherwise they use color_666.
                            view!!.findViewById<TabView>(R.id.deduction).tvMiddle.setTextColor(resources.getColor(if (mTypeFivePickDetail.deductions_amount > 0) com.velmebex.express.update.R.color.color_ff00 else com.velmebex.express.update.R.color.color_666))
                            view!!.findViewById<TabView>(R.id.discount).tvMiddle.setTextColor(resources.getColor(if (mTypeFivePickDetail.coupon_use_amount > 0) com.velmebex.express.update.R.color.color_ff00 else com.velmebex.express.update.R.color.color_666))

                            view!!.findViewById<TabView>(R.id.codVat).tvMiddle
                                .text = if (mTypeFivePickDetail.vat_cod_poundage_amount > 0) ParcelTextFormatter.getMoneyText(mTypeFivePickDetail.vat_cod_poundage_amount) else "0"

                        }
                    }

                    view!!.findViewById<TextView>(R.id.tvPickup).text=getString(R.string.pick_up)
                    // Picking up more parcels is allowed only in state 1.
                    view!!.findViewById<TextView>(R.id.tvPickup).isEnabled = mTypeFivePickDetail.state == 1
                    // The flag is only ever made visible here and never hidden again, so once
                    // state 2 is seen it stays shown for this view.
                    if (mTypeFivePickDetail.state == 2) view!!.findViewById<ImageView>(R.id.pickupFlag).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Does nothing unless the activity already holds a task detail, whose id is the request key.
     */
    override fun getPickDetail(showAward: Boolean, callback: (() -> Unit)?) {
        val mActivity = _mActivity as? PickupActivity
        if (mActivity != null && mActivity.mPickTaskDetail != null) {
            val dialog = LoadingDialog(_mActivity)
            dialog.show()
            // The loading dialog cannot be cancelled, so the screen stays blocked until the
            // response arrives.
            dialog.setCancelable(false)
            lifecycleScope.launchWhenCreated {
                val service = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(TypeFiveService::class.java)
                val result = service.getTypeFivePickupDetail(((_mActivity as? PickupActivity)?.mPickTaskDetail?.id!!).toString()).awaitFlashResponse()
                // The dialog is closed before the result is checked. A null result or a code other
                // than 1 leaves the previous detail and display unchanged.
                dialog.dismiss()
                result?.apply {
                    if (code == 1 && data != null) {
                        run {
                            // The award count is requested first, only after a successful
                            // response, and before the new detail is stored and rendered.
                            if (showAward) getPickAwardNumber(((_mActivity as? PickupActivity)?.mPickTaskDetail?.id!!).toString())
                            val mActivity = _mActivity as? PickupActivity
                            mActivity?.mTypeFivePickDetail = data
                            detailDisplay()

                        }
                    }
                }


            }
        }

    }

    /**
     * The base rule runs first, then this override sets the complete button. A missing detail
     * disables it.
     */
    override fun judgeCompleteEnable() {
        super.judgeCompleteEnable();
        val mActivity = _mActivity as? PickupActivity
        val mTypeFivePickDetail = mActivity?.mTypeFivePickDetail
        view!!.findViewById<TextView>(R.id.tvCompletePickup).isEnabled = mTypeFivePickDetail?.let {
            when {
                //如果收件数大于0,则未完成时可以点击
                it.collected_parcel_number > 0 -> it.state != 2
                it.collected_parcel_number != 0 -> false
                else -> {
                    val mActivity = _mActivity as? PickupActivity

                    when {
                        (mActivity?.mPickTaskDetail)?.channel_category == 5 && it.id != -1 -> it.state != 2

                        else -> false
                    }
                }
            }
        } ?: false

    }

    override fun pickComplete() {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        // Without a task detail, the id sent is an empty string.
        val pickId = (_mActivity as? PickupActivity)?.mPickTaskDetail?.id?.toString() ?: ""

        lifecycleScope.launchWhenCreated {
            try {
                val result = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(TypeFiveService::class.java)
                        .finishPickup(pickId).awaitFlashResponse(false, true, true)
                result?.let { it.code == 1 }
                // Any response that arrives without throwing marks the pickup as done in the UI.
                // It disables picking, shows the flag, then refreshes with the award flag.
                view!!.findViewById<TextView>(R.id.tvPickup).isEnabled = false
                view!!.findViewById<ImageView>(R.id.pickupFlag).visibility = View.VISIBLE
                getPickDetail(true)
            } catch (e: FlashErrorResponse) {
                Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
                judgeCompleteEnable()
            } catch (ex: Exception) {
                Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
                judgeCompleteEnable()
            } finally {
                // The loading dialog is closed on success and on failure alike.
                loadingDialog.dismiss()
            }
        }
    }

    override fun hintCompeteInfo() {
        // The click listeners capture this variable, which is assigned the shown dialog before any
        // click can happen.
        var dialog: DialogInterface? = null
        dialog = alert(requireActivity()) {
            val view = LayoutInflater.from(context).inflate(R.layout.hint_view, null)
            // The message is the confirmation text, then the parcel count, for example "…:3". A
            // total line follows unless settlement_category is 2. With no task detail the total is
            // still shown, and a missing amount is formatted as 0.
            view!!.findViewById<TextView>(R.id.tvHint).text = "${getString(R.string.confirmInfo)}\n\n${(getString(R.string.parcel_numbers) + ":")}${(_mActivity as? PickupActivity)?.mTypeFivePickDetail?.collected_parcel_number} \n" +
                    (((_mActivity as? PickupActivity)?.mPickTaskDetail)?.let { if (it.settlement_category == 2) "" else "${getString(R.string.totoal)}：${ParcelTextFormatter.getMoneyText(((_mActivity as? PickupActivity)?.mTypeFivePickDetail?.total_amount ?: 0))}" }
                            ?: "${getString(R.string.totoal)}：${ParcelTextFormatter.getMoneyText(((_mActivity as? PickupActivity)?.mTypeFivePickDetail?.total_amount ?: 0))}")

            (view.findViewById<TextView>(R.id.leftBtn)).setOnClickListener {
                dialog?.dismiss()
                // Cancelling leaves the pickup open and recomputes the complete button from the
                // current detail.
                judgeCompleteEnable()
            }
            val complete = view.findViewById<TextView>(R.id.rightBtn)
            complete.setOnClickListener {
                // Disabled right away so a second tap cannot submit the completion twice.
                complete.isEnabled = false
                dialog?.dismiss()
                pickComplete()
            }
            customView = view
            // Dismissing with back or an outside tap behaves like the cancel button.
            onCancelled { judgeCompleteEnable() }
        }.show()

    }

    override fun toDisplayPickupList() {
        // Both parcel lists use request code 1023, so a result from either arrives under the same
        // code.
        startForResult(TypeFivePickupListFragment(), 1023)
    }

    override fun toDisplayUnPickList() {
        startForResult(NotCollectedParcelsFragment(), 1023)
    }

    override fun toPickupParcel() {
        // Scanning uses REQUEST_CODE_FILL_ORDER rather than 1023, which keeps its results apart
        // from those of the lists.
        startForResult(TypeFiveScanFragment(), REQUEST_CODE_FILL_ORDER)
    }
}
