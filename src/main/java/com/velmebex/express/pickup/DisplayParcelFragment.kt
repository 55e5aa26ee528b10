/*
 * Shows a read-only detail screen for one collected parcel, taken from the hosting
 * PickupActivity's pickup detail at the "pickPosition" argument. onViewPrepared selects the
 * parcel, binds its fields into the shared fill-form layout with the edit controls hidden, then
 * wires the listeners. Printing goes through a PrintActionImpl kept in mPrintAction, and the
 * printed flag makes later taps ask before reprinting. The title bar's right action fetches reject
 * data and opens CancelParcelFragment in a ShellActivity with request code 101. On an OK result
 * for 101, the parcel is removed from the activity's shared pickup detail, the totals are copied
 * back, and the screen closes.
 */
package com.velmebex.express.pickup

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.courier.BigCustPickupFragment
import com.velmebex.express.courier.R
import com.velmebex.express.freight.InsuranceLayout
import com.velmebex.express.insurance.SpeedLayout
import com.velmebex.express.parcel.data.CancelReturnData
import com.velmebex.express.pickup.fill.TaskNewFillFragment
import com.velmebex.express.print.PrintActionImpl
import com.velmebex.express.print.PrintBaseFragment
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.PrintParamsData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.contacts.ContactsView
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.tabview.TabView
import com.velmebex.widget.titlebar.TitleBar
import org.jetbrains.anko.support.v4.startActivityForResult
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@SuppressLint("ValidFragment")
// 订单详情
class DisplayParcelFragment : PrintBaseFragment() {
    /**
     * Set in onViewPrepared only when the activity holds a pickup detail; the print path
     * dereferences it with !!, while loadRejectInfo checks it for null first.
     */
    private var parcelData: ParcelData? = null

    override fun getLayoutRes(): Int = R.layout.coutier_fill_form

    /**
     * Turns true after the first completed print and never goes back to false; it decides whether
     * a print tap asks for confirmation.
     */
    private var printed: Boolean = false

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // Sets RESULT_OK before anything else, so the fragment that started this one gets an OK
        // result whenever this screen pops, whatever the user does here.
        setFragmentResult(Activity.RESULT_OK, Bundle())
        val activity = (_mActivity as? PickupActivity)
        // If the host is not a PickupActivity or has no pickup detail, nothing is bound and
        // parcelData stays null, but the listeners are still wired.
        if (activity?.mPickupDetail != null) {
            // A missing arguments bundle or an out-of-range pickPosition throws here.
            parcelData =
                activity.mPickupDetail?.collected_parcels!![arguments!!.getInt("pickPosition")]

            bindParcelDetails(activity.mPickupDetail?.collected_parcels!![arguments!!.getInt("pickPosition")])
        }
        initListener()
    }

    /**
     * Fills every row of the form from the parcel and hides each row's right arrow, so the
     * editable form layout behaves as a display.
     */
    private fun bindParcelDetails(parcelData: ParcelData) {
        val sAddress = ParcelTextFormatter.getFillAddress(
            parcelData.src_province_name, parcelData.src_city_name, parcelData.src_district_name, parcelData.src_detail_address
        )

        val cAddress = ParcelTextFormatter.getFillAddress(
            parcelData.dst_province_name,
            parcelData.dst_city_name,
            parcelData.dst_district_name,
            parcelData.dst_detail_address
        )
        //显示寄件地址
        requireView().findViewById<ContactsView>(R.id.send_address).updateViews(
            parcelData.src_name,
            parcelData.src_phone, sAddress
        )
        // Hiding the right line and the arrow on both contact views removes their edit affordance.
        requireView().findViewById<ContactsView>(R.id.send_address).rightLine.visibility = View.GONE
        requireView().findViewById<ContactsView>(R.id.send_address).mContactRight.visibility = View.GONE
        requireView().findViewById<ContactsView>(R.id.collect_address).rightLine.visibility = View.GONE
        requireView().findViewById<ContactsView>(R.id.collect_address).mContactRight.visibility = View.GONE
        //显示收件地址
        requireView().findViewById<ContactsView>(R.id.collect_address).updateViews(
            parcelData.dst_name,
            (if (parcelData.dst_home_phone.isNullOrEmpty()) parcelData.dst_phone else (parcelData.dst_phone + "," + parcelData.dst_home_phone)), cAddress
        )

        //显示包裹类型
        requireView().findViewById<TabView>(R.id.tab_type).tvMiddle.text = parcelData.article_category_text.toString()
        // The same ivRight hiding is repeated for each TabView below.
        requireView().findViewById<TabView>(R.id.tab_type).ivRight.visibility = View.GONE

        //显示包裹规格
        requireView().findViewById<TabView>(R.id.tab_weight).tvMiddle.text =
            ParcelTextFormatter.getWeightAndSizeOneLine(
                WeightData(
                    parcelData.exhibition_weight, parcelData.store_height, parcelData.store_width, parcelData.store_length
                )
            )
        requireView().findViewById<TabView>(R.id.tab_weight).ivRight.visibility = View.GONE

        //显示保价
        requireView().findViewById<TabView>(R.id.tab_insure).tvMiddle.text =
            if (parcelData.insured) {
                // Insured parcels show the insured amount; others show the "no insurance" hint
                // text.
                ParcelTextFormatter.getMoneyText(parcelData.insure_amount)
            } else {
                resources.getString(R.string.hint_no_insure)
            }
        requireView().findViewById<TabView>(R.id.tab_insure).ivRight.visibility = View.GONE

        //显示包裹材料
        requireView().findViewById<TabView>(R.id.tab_material).tvMiddle.text =
            if (parcelData.material_category_text.isNullOrEmpty()) {
                resources.getText(R.string.hint_no_matical)
            } else {
                parcelData.material_category_text
            }
        requireView().findViewById<TabView>(R.id.tab_material).ivRight.visibility = View.GONE

        //显示备注
        requireView().findViewById<TabView>(R.id.tab_remark).tvMiddle.text =
            if (parcelData.remark.isNullOrEmpty()) {
                resources.getText(R.string.hint_no_remark)
            } else {
                parcelData.remark
            }
        requireView().findViewById<TabView>(R.id.tab_remark).ivRight.visibility = View.GONE

        //显示COD
        requireView().findViewById<TabView>(R.id.tabCOD).tvMiddle.text =
            if (parcelData.cod_enabled) {
                // substringBefore(".00") drops a trailing ".00", so formatted text such as
                // "150.00" becomes "150"; text that does not contain ".00" is returned whole.
                ParcelTextFormatter.getMoneyText(parcelData.cod_amount).substringBefore(".00")
            } else {
                ""
            }
        // 是否使用COD
        requireView().findViewById<TabView>(R.id.tabCOD).apply {
            // The COD row appears only for COD parcels, so the empty text set above is never
            // visible.
            visibility = if (parcelData.cod_enabled) View.VISIBLE else View.GONE
        }

        // 运费险
        if (parcelData.freight_insure_enabled) {
            requireView().findViewById<LinearLayout>(R.id.freightInsureView).apply {
                visibility = View.VISIBLE
            }

            // The checkbox is hidden so the freight insurance amount is shown but cannot be
            // toggled.
            requireView().findViewById<CheckBox>(R.id.freightInsureCheck).apply {
                visibility = View.GONE
            }

            requireView().findViewById<TextView>(R.id.freightInsureNumber).apply {
                text = ParcelTextFormatter.getMoneyText(parcelData.freight_insure_amount)
                setTextColor(this@DisplayParcelFragment.resources.getColor(com.velmebex.express.update.R.color.color_3130))
            }
        }

        // Clearing the click listener after displayValue makes the insurance row display-only.
        requireView().findViewById<InsuranceLayout>(R.id._insurance_layout).apply {
            displayValue(parcelData.insure_amount, parcelData.insure_declare_value)
            setOnClickListener(null)
        }

        //使用的速运类型
        requireView().findViewById<SpeedLayout>(R.id._speed_layout).setSpeedDetail(parcelData.express_category)

        // With settlement_category 2 the fee breakdown is skipped unless the "isShow" argument is
        // true; tvDetailFee then keeps its layout content.
        if (parcelData.settlement_category == 2 && arguments?.getBoolean("isShow") != true) {
            // 不展示费用
        } else {
            // The fee text is built as HTML fragments, each ending in <br>, and joined in a fixed
            // order: freight, remote area, COD, material, insurance, freight insurance, coupon,
            // then total. The remote-area line prints upcountry_amount divided by 100 with the
            // th_unit string instead of going through getMoneyText.
            val freight = (getString(R.string.freight) + "&nbsp<font color='#Fe0000'>" + ParcelTextFormatter.getMoneyText(parcelData.parcel_amount_before) + "</font><br>")// 运费

            // 偏远地区
            val tfSameMoney = if (parcelData.upcountry && parcelData.upcountry_amount > 0) {
                ("<font color='#c5c5c5'>*" + _mActivity.getString(R.string.remoteAreaHint) + parcelData.upcountry_amount / 100 + " " + getString(R.string.th_unit) + "</font><br>")
            } else ""

            // Each optional line becomes "" when its flag is off or its amount is zero or less, so
            // absent fees leave no blank line.
            val material = if (parcelData.material_amount > 0) getString(R.string.material_fee) + "&nbsp<font color='#Fe0000'>" + ParcelTextFormatter.getMoneyText(parcelData.material_amount) + "</font><br>" else ""
            val insure = if (parcelData.insured) getString(R.string.value_insurance_feeincluding_vat_) + "&nbsp<font color='#Fe0000'>" + ParcelTextFormatter.getMoneyText(parcelData.insure_amount) + "</font><br>" else ""
            val cod = if (parcelData.cod_enabled) getString(R.string.codFee) + "(exc.vat)&nbsp<font color='#Fe0000'>" + ParcelTextFormatter.getMoneyText(parcelData.cod_poundage_amount) + "</font><br>" else ""
            // The coupon amount gets a leading "-", followed by a grey discountRange note on its
            // own line.
            val coupon = if (parcelData.coupon_deduction_amount > 0) getString(R.string.discountDeduction) + "&nbsp<font color='#Fe0000'>-" + ParcelTextFormatter.getMoneyText(parcelData.coupon_deduction_amount) + "</font><br>\n<font color='#c5c5c5'>" + _mActivity.getString(R.string.discountRange) + "</font><br>" else ""

            val fi = if (parcelData.freight_insure_amount > 0) getString(R.string.freightInsure) + "&nbsp<font color='#Fe0000'>" + ParcelTextFormatter.getMoneyText(parcelData.freight_insure_amount) + "</font><br>" else ""
            // When COD is enabled, the total uses the excVatTotoal label instead of the plain
            // total label.
            val total =
                (getString(if (parcelData.cod_enabled) R.string.excVatTotoal else R.string.totoal) + "&nbsp<font color='#Fe0000'>" + ParcelTextFormatter.getMoneyText(
                    parcelData.store_total_amount// 总价
                ) + "</font>")

            requireView().findViewById<TextView>(R.id.tvDetailFee).text = Html.fromHtml(
                freight + tfSameMoney + cod + material + insure + fi + coupon + total
            )
        }

        // Only a pickup_category of 2 relabels the fill-new button as "continue pickup".
        val taskDetail = (_mActivity as? PickupActivity)?.mPickTaskDetail
        if (taskDetail != null) {

            if (taskDetail.pickup_category != null && taskDetail.pickup_category == 2) {
                requireView().findViewById<TextView>(R.id.fillNew).text = resources.getString(R.string.continue_pickup)
            }
        }

        // The button is disabled only when a task detail exists and its state is STATE_FINISH;
        // with no task detail it stays enabled.
        requireView().findViewById<TextView>(R.id.fillNew).isEnabled =
            !((_mActivity as? PickupActivity)?.mPickTaskDetail != null && (_mActivity as PickupActivity).mPickTaskDetail?.state == PickupData.STATE_FINISH)
        requireView().findViewById<TitleBar>(R.id.fill_title).tvTitle.text = resources.getString(R.string.percel_detial)
        // Replaces the form's submit action with print, and shows fill-new.
        requireView().findViewById<TextView>(R.id.submit).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.printOrder).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.fillNew).visibility = View.VISIBLE
    }

    private fun initListener() {
        requireView().findViewById<TitleBar>(R.id.fill_title).back.setOnClickListener {
            _mActivity.onBackPressed()
        }
        requireView().findViewById<TextView>(R.id.printOrder).setOnClickListener {
            // Once a print has completed, a tap asks for confirmation first; only the left button
            // acts, and the right button just closes the dialog.
            if (printed) {
                val dialog = HintDialog(_mActivity)
                dialog.setMessage(resources.getString(R.string.confirm_print_again))
                dialog.setListener(object : HintDialog.ButtonClickListener {
                    override fun leftClick() {
                        lifecycleScope.launchWhenCreated {
                            // A reprint reuses the mPrintAction built on the first tap and passes
                            // PrintParamsData(true).
                            mPrintAction?.printWrapper(param = PrintParamsData(true))
                        }
                    }

                    override fun rightClick() {
                    }
                })
                dialog.show()
            } else {
                // Until a print completes, each tap builds a fresh PrintActionImpl. parcelData!!
                // throws if no parcel was bound.
                mPrintAction = object : PrintActionImpl(this@DisplayParcelFragment, parcelData!!) {
                    override suspend fun afterPrint(data: ParcelData, isBigCust: Boolean) {
                        super.afterPrint(data, isBigCust)

                        // Either branch yields true (true stays true, false becomes !false), so
                        // any completed print sets printed.
                        printed = if (printed) {
                            printed
                        } else {
                            !printed
                        }
                    }
                }

                // launchWhenCreated holds the coroutine until the lifecycle is at least CREATED.
                lifecycleScope.launchWhenCreated {
                    mPrintAction?.printWrapper()
                }
            }
        }

        requireView().findViewById<TitleBar>(R.id.fill_title).tvRight.setOnClickListener { loadRejectInfo() }

        requireView().findViewById<TextView>(R.id.fillNew).setOnClickListener {
            val activity = (_mActivity as? PickupActivity)
            // Without a task detail the tap does nothing. Otherwise the next screen depends on
            // pickup_category, as with the button label, and is started with request code 112.
            if (activity?.mPickTaskDetail != null) {
                val tf = (_mActivity as? PickupActivity)?.mPickTaskDetail
                val fragment = if (tf != null && tf.pickup_category == 2) {
                    BigCustPickupFragment()
                } else {
                    TaskNewFillFragment()
                }
                startForResult(fragment, 112)
            }
        }
    }

    /**
     * 加载拒收信息
     */
    private fun loadRejectInfo() {

        // With no bound parcel the reject action does nothing.
        if (parcelData != null) {
            // The non-cancelable loading dialog blocks input until the request returns.
            val load = LoadingDialog(_mActivity)
            load.setCancelable(false)
            load.show()
            lifecycleScope.launchWhenCreated {
                // Each tap builds a new Retrofit instance on the shared OkHttp client, using
                // fetchCallUrl() as the base URL. The awaited response is treated as nullable
                // through the safe call below.
                val taskInfo =
                    Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl()).build()
                        .create(TaskService::class.java)
                        .getRejectData(parcelData!!.pno).awaitFlashResponse()

                // The dialog is dismissed whether the request succeeded or not.
                if (load.isShowing) {
                    load.dismiss()
                }

                // Only code 1 with non-null data opens the cancel screen; any other outcome just
                // closes the loading dialog.
                if (taskInfo?.code == 1 && taskInfo.data != null) {

                    startActivityForResult<ShellActivity>(
                        101,
                        "fragment_class_name" to CancelParcelFragment::class.java.canonicalName,
                        "params" to Bundle().apply {
                            // This checks the task's settlement_category, not the parcel's as in
                            // the fee section; with 2, rejectData is left out of the params.
                            if (((_mActivity as? PickupActivity)?.mPickTaskDetail?.settlement_category) != 2) {
                                putSerializable("rejectData", taskInfo.data!!)
                            }
                            putString("orderId", parcelData!!.pno)
                        }
                    )
                }
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the cancel screen's OK result; other codes pass through to super alone.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // If the extra is absent or of another type, taskInfo is null: the parcel is still
            // removed and the count decremented, but the totals stay unchanged.
            val taskInfo = data?.getSerializableExtra("taskInfo") as? CancelReturnData

            val activity = (_mActivity as? PickupActivity)
            activity?.mPickupDetail?.apply {
                // Removes by the same pickPosition used when binding, which assumes the shared
                // list has not been reordered meanwhile. The count is decremented separately to
                // match.
                collected_parcels?.removeAt(arguments!!.getInt("pickPosition"))
                collected_parcel_number -= 1
                // 返回任务数据

                if (taskInfo != null) {
                    deducted_total_amount = taskInfo.deducted_total_amount
                    receivable_amount = taskInfo.receivable_amount
                    deductions_amount = taskInfo.deductions_amount
                    total_weight = taskInfo.total_weight
                    total_amount = taskInfo.total_amount
                    coupon_use_amount = taskInfo.coupon_use_amount
                    vat_cod_poundage_amount = taskInfo.vat_cod_poundage_amount
                }
            }

            // Closes this screen because the parcel it showed is no longer in the list.
            _mActivity.onBackPressed()
        }
    }
}
