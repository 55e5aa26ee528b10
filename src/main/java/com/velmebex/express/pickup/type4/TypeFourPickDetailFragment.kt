/*
 * Shows the pickup detail screen for one pickup task hosted by PickupActivity: it loads the task's
 * detail over Retrofit, stores it on the activity as mTypeFourPickDetail, then fills counts,
 * amounts and button states from it. Completing pickup goes from a confirmation dialog to a finish
 * request and then a reload of the detail. Before parcels can be picked up, a task whose
 * signature_enabled is false is sent to StaffSignActivity with request code 191. A successful
 * result there marks the task signed and continues to the pickup fragment. Shared state lives on
 * the host activity, so several paths hard-cast _mActivity to PickupActivity.
 */
package com.velmebex.express.pickup.type4

import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.BasePickDetailFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type4.pickup.TypeFourBasePickupFragment
import com.velmebex.express.pickup.type4.sign.CustomerStaffSignFragment
import com.velmebex.express.pickup.type4.sign.StaffSignActivity
import com.velmebex.express.task.TypeFourService
import com.velmebex.express.task.data.SHIP_ID
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.textColor
import retrofit2.Retrofit

class TypeFourPickDetailFragment: BasePickDetailFragment()
{
    /**
     * Opens the signing screen with the target fragment's class name and a bundle holding the task
     * id as a string. The hard cast and !! throw if the host is not PickupActivity or no task
     * detail is set. Request code 191 is matched in onActivityResult.
     */
    private fun showBackConfirmDialog()
    {
        var bundle = Bundle()
        bundle.putString("pickupTaskId", (_mActivity as PickupActivity).mPickTaskDetail!!.id.toString())
        val pairs = arrayOf(
            "fragment_class_name" to CustomerStaffSignFragment::class.java.canonicalName,
            "params" to bundle
        )
        startActivityForResult(AnkoInternals.createIntent(requireActivity(), StaffSignActivity::class.java, pairs), 191)
    }

    /**
     * Does nothing until the view exists and mTypeFourPickDetail has been stored by getPickDetail,
     * so calling it early is harmless.
     */
    override fun detailDisplay()
    {
        if(view?.findViewById<TabView>(ViewIds.unPickupNumber)?.tvMiddle != null)
        {
            val detail = (_mActivity as? PickupActivity)?.mTypeFourPickDetail
            if (detail != null)
            {
                requireView().findViewById<TabView>(ViewIds.unPickupNumber).tvMiddle.text = detail.not_collected_parcel_number.toString()
                requireView().findViewById<TabView>(ViewIds.parcelNumber).tvMiddle.text = detail.collected_parcel_number.toString()
                // State 2 disables completing, tvPickup is enabled only in state 1, and pickupFlag
                // is only ever made visible here, never hidden again.
                requireView().findViewById<TextView>(ViewIds.tvCompletePickup).isEnabled = detail.state != 2
                val activity = _mActivity as? PickupActivity
                val pickTaskDetail = activity?.mPickTaskDetail

                // Amount rows are filled only when settlement_category is not 2 or no task detail
                // is available. The client id check is case-insensitive, so "aa0217" matches as
                // well.
                if(activity == null || pickTaskDetail == null || pickTaskDetail.settlement_category != 2)
                {
                    // Amounts are not shown for these clients
                    if (SHIP_ID.equals(detail.profile_info?.client_id, true)
                        || "AA0217".equals(detail.profile_info?.client_id, true))
                    {
                    }
                    else
                    {
                        // Values of zero or below show the literal "0" instead of formatted text,
                        // except actualAmount, which is always formatted. For example,
                        // deductions_amount 5 shows "-" followed by getMoneyText(5).
                        requireView().findViewById<TabView>(ViewIds.totalWeight).tvMiddle.text = if (detail.total_weight > 0) ParcelTextFormatter.getWeightText(detail.total_weight) else "0"
                        requireView().findViewById<TabView>(ViewIds.totalPrice).tvMiddle.text = if (detail.receivable_amount > 0) ParcelTextFormatter.getMoneyText(detail.receivable_amount) else "0"
                        requireView().findViewById<TabView>(ViewIds.deduction).tvMiddle.text = if (detail.deductions_amount > 0) "-" + ParcelTextFormatter.getMoneyText(detail.deductions_amount) else "0"
                        requireView().findViewById<TabView>(ViewIds.discount).tvMiddle.text = if (detail.coupon_use_amount > 0) "-" + ParcelTextFormatter.getMoneyText(detail.coupon_use_amount) else "0"
                        requireView().findViewById<TabView>(ViewIds.actualAmount).tvMiddle.text = ParcelTextFormatter.getMoneyText(detail.total_amount)
                        // Deduction and discount text use color_ff00 only when their amount is
                        // positive and color_666 otherwise.
                        requireView().findViewById<TabView>(ViewIds.deduction).tvMiddle.textColor = resources.getColor(if (detail.deductions_amount > 0) com.velmebex.express.update.R.color.color_ff00 else com.velmebex.express.update.R.color.color_666)
                        requireView().findViewById<TabView>(ViewIds.discount).tvMiddle.textColor = resources.getColor(if (detail.coupon_use_amount > 0) com.velmebex.express.update.R.color.color_ff00 else com.velmebex.express.update.R.color.color_666)
                        requireView().findViewById<TabView>(ViewIds.codVat).tvMiddle.text = if (detail.vat_cod_poundage_amount > 0) ParcelTextFormatter.getMoneyText(detail.vat_cod_poundage_amount) else "0"
                    }
                }

                requireView().findViewById<TextView>(ViewIds.tvPickup).text = getString(R.string.pick_up)
                requireView().findViewById<TextView>(ViewIds.tvPickup).isEnabled = detail.state == 1
                if(detail.state == 2)
                {
                    requireView().findViewById<ImageView>(ViewIds.pickupFlag).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Returns without showing the dialog or sending a request when there is no task. The loading
     * dialog cannot be cancelled and is dismissed once the reply arrives, whatever its outcome. A
     * new Retrofit instance is built on every call.
     */
    override fun getPickDetail(refresh:Boolean, callback: (() -> Unit)?)
    {
        val activity = _mActivity as? PickupActivity
        if(activity == null || activity.mPickTaskDetail == null)
        {
            return
        }

        val dialog = LoadingDialog(_mActivity)
        dialog.show()
        dialog.setCancelable(false)
        // launchWhenCreated keeps the block suspended while the lifecycle is below CREATED.
        lifecycleScope.launchWhenCreated {
            val data = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TypeFourService::class.java)
                .getTypeFourPickupDetail((_mActivity as? PickupActivity)?.mPickTaskDetail?.id!!.toString())
                .awaitFlashResponse()
            dialog.dismiss()
            // Only code 1 with a non-null body updates the stored detail; any other reply leaves
            // the screen as it was.
            if (data?.code == 1 && data.data != null)
            {
                // The award number is requested first, then the new detail is stored on the
                // activity, which must happen before detailDisplay reads it back.
                getPickAwardNumber((_mActivity as? PickupActivity)?.mPickTaskDetail?.id!!.toString())
                (_mActivity as? PickupActivity)?.mTypeFourPickDetail = data.data
                detailDisplay()
            }
        }
    }

    /**
     * The message lists the collected parcel count and, unless settlement_category is 2, the total
     * amount; a null total is formatted as 0. The dialog variable is assigned only after the
     * builder returns, but the click listeners run later, so by then it refers to the shown
     * dialog.
     */
    override fun hintCompeteInfo()
    {
        var dialog: DialogInterface? = null
        dialog = this.requireActivity().alert {
            val inflate = LayoutInflater.from(this@TypeFourPickDetailFragment.context)
                .inflate(R.layout.hint_view, null)
            inflate.findViewById<TextView>(ViewIds.tvHint).text =
                "${getString(R.string.confirmInfo)}\n\n${getString(R.string.parcel_numbers)}:${(_mActivity as? PickupActivity)?.mTypeFourPickDetail?.collected_parcel_number} \n" +
                        "${if((_mActivity as? PickupActivity)?.mPickTaskDetail?.settlement_category == 2)"" else "${getString(R.string.totoal)}：${ParcelTextFormatter.getMoneyText(if((_mActivity as? PickupActivity)?.mTypeFourPickDetail?.total_amount == null)0 else (_mActivity as? PickupActivity)?.mTypeFourPickDetail!!.total_amount)}"}"
            inflate.findViewById<TextView>(ViewIds.leftBtn).setOnClickListener {
                dialog?.dismiss()
                // Cancelling, or using the left button, re-evaluates the complete button instead
                // of leaving it in whatever state it was in before.
                judgeCompleteEnable()
            }
            inflate.findViewById<TextView>(ViewIds.rightBtn).setOnClickListener {
                // The confirm button disables itself before pickComplete so a second tap cannot
                // send another finish request.
                inflate.findViewById<TextView>(ViewIds.rightBtn).isEnabled = false
                dialog?.dismiss()
                pickComplete()
            }
            customView = inflate

            onCancelled {
                judgeCompleteEnable()
            }
        }.show()
    }

    /**
     * The base rule runs first, and this line then overrides the button state: enabled only when a
     * detail is loaded and its state is not 2.
     */
    override fun judgeCompleteEnable()
    {
        super.judgeCompleteEnable()
        val detail = (_mActivity as? PickupActivity)?.mTypeFourPickDetail
        requireView().findViewById<TextView>(ViewIds.tvCompletePickup).isEnabled = detail != null && detail.state != 2
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful signing sets signature_enabled both on the activity's task and on every
        // entry with the same id in the app config's pickup list. The next toPickupParcel
        // therefore skips signing.
        if (requestCode == 191 && resultCode == RESULT_OK)
        {
            val activity = _mActivity as? PickupActivity
            if (activity != null)
            {
                val pickTaskDetail = activity?.mPickTaskDetail
                if (pickTaskDetail != null)
                {
                    pickTaskDetail.signature_enabled = true
                    // Throws ClassCastException if the application config is not an AppConfigImp.
                    val config = ExpressApplication.instance().mConfig as AppConfigImp
                    val appData = config.mAppData
                    appData?.pickup?.forEach { task ->
                        if (pickTaskDetail.id == task.id)
                        {
                            task.signature_enabled = true
                        }
                    }
                }
            }
            toPickupParcel()
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?)
    {
        super.onViewPrepared(view, savedInstanceState)
        // Phone controls from the base layout are always hidden on this screen.
        requireView().findViewById<Group>(ViewIds.pickPhoneGroup)
            .visibility = View.GONE
    }

    override fun pickComplete()
    {
        // The loading dialog is made non-cancellable before it is shown, so the finish request
        // cannot be abandoned by the user.
        val loading = LoadingDialog(_mActivity)
        loading.setCancelable(false)
        loading.show()
        // Falls back to an empty task id when no task detail is set, and the request is still
        // sent.
        val taskId = (_mActivity as? PickupActivity)?.mPickTaskDetail?.id?.toString() ?: ""
        lifecycleScope.launchWhenCreated {
            Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TypeFourService::class.java)
                .finishPickup(taskId)
                .awaitFlashResponse()
                .apply {
                    // Dismissed before the code check, so it closes on both success and failure.
                    loading.dismiss()
                    if (this?.code == 1)
                    {
                        // On code 1 the pickup button and flag are updated at once, before the
                        // reloaded detail sets them again from the state.
                        requireView().findViewById<TextView>(ViewIds.tvPickup).isEnabled = false
                        requireView().findViewById<ImageView>(ViewIds.pickupFlag).visibility = View.VISIBLE
                    }
                }
            // The detail is reloaded whatever code the reply carries.
            getPickDetail(true)
        }
    }

    override fun toDisplayPickupList()
    {
        PickedParcelListFragment().let {
            // Picked and not-picked lists share request code 1023.
            startForResult(it, 1023)
        }
    }

    override fun toDisplayUnPickList()
    {
        NotPickedParcelListFragment().let {
            startForResult(it, 1023)
        }
    }

    override fun toPickupParcel()
    {
        // Only an explicit false leads to signing. For example, true or a null task detail both go
        // straight to the pickup fragment.
        if((_mActivity as PickupActivity).mPickTaskDetail?.signature_enabled == false)
        {
            showBackConfirmDialog()
        }
        else
        {
            TypeFourBasePickupFragment().let {
                startForResult(it, REQUEST_CODE_FILL_ORDER)
            }
        }
    }
    override fun onDestroyView()
    {
        super.onDestroyView()
    }
}
