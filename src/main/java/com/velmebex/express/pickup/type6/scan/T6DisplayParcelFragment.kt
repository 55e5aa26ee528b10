/*
 * Shows a read-only detail page for one type-six pickup parcel, picked from the host
 * PickupActivity's mType6PickDetail.parcel_info_list by the "pickPosition" argument.
 * onViewPrepared loads that parcel into parcelData, fills the form through showParcelInfo, wires
 * the click handlers and then hides the print and new-fill buttons. Tapping the weight row opens
 * KeeperChangeWeightFragment under request 403, and onFragmentResult writes the returned weight
 * and sizes back into the shared list entry and redraws. Printing runs a Bluetooth chain of
 * enable, device scan and print, whose steps return through onActivityResult. A cancel page
 * returns under request 101, and that result updates the host's mPickupDetail totals before
 * leaving.
 */
package com.velmebex.express.pickup.type6.scan

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.constants.DeviceConstants
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bigbar.courier.BigCustPickupFragment
import com.velmebex.express.bluetooth.DeviceData
import com.velmebex.express.bluetooth.DeviceListActivity
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.freight.InsuranceLayout
import com.velmebex.express.parcel.data.CancelReturnData
import com.velmebex.express.pickup.CancelParcelFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.fill.TaskNewFillFragment
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.TypeSixOrderData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.weight.KeeperChangeWeightFragment
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import java.io.IOException
import kotlinx.android.synthetic.main.coutier_fill_form.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@SuppressLint("ValidFragment")
class T6DisplayParcelFragment : LoggingFragment() {

    /**
     * The parcel on screen. It stays null until onViewPrepared finds a PickupActivity host with
     * mType6PickDetail, and printOrder and showRejectInfo return at once while it is null. After a
     * weight edit it points at the list element itself, so later edits change the host's data too.
     */
    private var parcelData: TypeSixOrderData? = null

    override fun getLayoutRes(): Int = R.layout.coutier_fill_form

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Picks the first step of the print chain. If the adapter is off, the system enable prompt
     * returns under REQUEST_DEVICE_CONNECT, and onActivityResult then opens the device list. If
     * the adapter is on, it goes straight to DeviceListActivity under REQUEST_DEVICE_SCAN.
     */
    private fun connectBluetooth() {
        val mAdapter = BluetoothAdapter.getDefaultAdapter()
        if (!mAdapter.isEnabled) {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), DeviceConstants.REQUEST_DEVICE_CONNECT)
        } else {
            startActivityForResult(Intent(context, DeviceListActivity::class.java), DeviceConstants.REQUEST_DEVICE_SCAN)
        }
    }

    private fun showRejectInfo() {
        if (parcelData == null) return
        val dialog = LoadingDialog(_mActivity)
        dialog.setCancelable(false)
        dialog.show()
        // The coroutine is tied to this fragment's lifecycle. The finally block closes the
        // non-cancelable dialog on every path: data found, no data, or an exception.
        lifecycleScope.launchWhenCreated {
            try {
                val cService = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(TaskService::class.java)
                val reponse = cService.getRejectData(parcelData!!.pno).awaitFlashResponse(false, false, true)
                // If the response or its data is null, no page opens and only the dialog closes.
                reponse?.data?.let {
                    val params = Bundle()

                    val state = (_mActivity as? PickupActivity)?.mPickTaskDetail
                    // settlement category 2 opens the cancel page without the reject amount
                    if (state == null || state.settlement_category != 2) {
                        params.putSerializable("rejectData", it)
                    }
                    params.putString("orderId", parcelData!!.pno)
                    // Hosts CancelParcelFragment inside ShellActivity by class name. Its result
                    // comes back as request 101 in onActivityResult.
                    val intent = AnkoInternals.createIntent(requireActivity(), ShellActivity::class.java, arrayOf(
                            "fragment_class_name" to CancelParcelFragment::class.java.canonicalName,
                            "params" to params))
                    startActivityForResult(intent, 101)
                }

            }catch (ex: IOException) {
                // Only I/O failures show the network toast.
                Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
            } finally {
                dialog.dismiss()
            }
        }
    }

    private fun linkPrinterAndPrint() {
        val pb = LoadingDialog(_mActivity)
        pb.setCancelable(false)
        val LINK_PRINTER = resources.getString(R.string.link_printer)
        pb.setMessage(LINK_PRINTER)
        pb.show()
        doAsync {
            uiThread {
                pb.dismiss()
            }
        }
    }

    /**
     * When true, tapping print first shows a confirm-again dialog instead of printing at once.
     */
    private var havePrinted = false


    private fun initListener() {

        fill_title.back.setOnClickListener { _mActivity.onBackPressed() }
        fill_title.tvRight.visibility = View.GONE

        // In the reprint dialog, the left button prints and the right button does nothing.
        printOrder.setOnClickListener { if (havePrinted) {
            val dialog = HintDialog(_mActivity)
            dialog.setMessage(resources.getString(R.string.confirm_print_again))
            dialog.setListener(object:HintDialog.ButtonClickListener{
                override fun leftClick() {
                    printOrder()
                }

                override fun rightClick() {

                }

            })
            dialog.show()
        } else {
            printOrder()
        } }

        fillNew.setOnClickListener {
                // Does nothing unless the host is a PickupActivity with a loaded mPickTaskDetail.
                val state = (_mActivity as? PickupActivity)?.mPickTaskDetail ?: return@setOnClickListener


            // Pickup category 2 opens the big-customer pickup form, and any other category opens
            // the normal fill form. Both run under request 112.
            startForResult(if ((_mActivity as? PickupActivity)?.mPickTaskDetail?.pickup_category == 2) {
                BigCustPickupFragment()
            } else {
                TaskNewFillFragment()
            }, 112)
        }

        tab_weight.setOnClickListener {
            // A type-six detail in state 2 locks the weight row, so the tap is ignored.
            if ((_mActivity as? PickupActivity)?.mType6PickDetail?.state == 2) return@setOnClickListener
            // The weight editor opens on top without hiding this page. Its result reaches
            // onFragmentResult under request 403.
            extraTransaction().startForResultDontHideSelf(KeeperChangeWeightFragment().apply {
                arguments = Bundle().apply {
                    putString("pno", parcelData?.pno)

                    // A missing parcel sends weight 0 and null sizes.
                    putSerializable("weightData", WeightData(parcelData?.exhibition_weight ?: 0,
                            parcelData?.store_height, parcelData?.store_width, parcelData?.store_length))
                }
            }, 403)
        }

        (_insurance_layout as? InsuranceLayout)?.let {
            it.visibility = View.GONE
        }

    }

    /**
     * Handles three requests in turn: device chosen (REQUEST_DEVICE_SCAN), Bluetooth enabled
     * (REQUEST_DEVICE_CONNECT), and parcel cancelled (101).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == DeviceConstants.REQUEST_DEVICE_SCAN) {
            // Closing the device list without a choice gives no data or extras, so the chain stops
            // here.
            if (data == null) return
            val de = data.extras ?: return
            de.getSerializable(DeviceListActivity.EXTRA_DEVICE_ADDRESS)?.let {
                val device = it as DeviceData
                // Saves the chosen printer's name and address before printing, so
                // ConfigurationReader holds them for later print attempts.
                ConfigurationReader.updateBt(device.name, device.address)
                linkPrinterAndPrint()
            }
        }

        // Only a confirmed enable moves on to the device scan. A refusal ends the chain.
        if (requestCode == DeviceConstants.REQUEST_DEVICE_CONNECT && resultCode == Activity.RESULT_OK) {
            startActivityForResult(Intent(context, DeviceListActivity::class.java), DeviceConstants.REQUEST_DEVICE_SCAN)
        }

        // After a confirmed cancel, the parcel at "pickPosition" leaves collected_parcels and the
        // count drops by one, for example from 3 to 2. Totals are copied from the returned
        // CancelReturnData only when it is present. The page then goes back.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {

            val pickData = data?.getSerializableExtra("taskInfo") as? CancelReturnData
            (_mActivity as? PickupActivity)?.let {
                val pickupDetail = it.mPickupDetail
                if (pickupDetail != null) {
                    pickupDetail.collected_parcels?.removeAt(arguments!!.getInt("pickPosition"))
                    pickupDetail.collected_parcel_number -= 1
                    if (pickData != null) {
                        pickupDetail.deducted_total_amount = pickData.deducted_total_amount
                        pickupDetail.receivable_amount = pickData.receivable_amount
                        pickupDetail.deductions_amount = pickData.deductions_amount
                        pickupDetail.total_weight = pickData.total_weight
                        pickupDetail.total_amount = pickData.total_amount
                        pickupDetail.coupon_use_amount = pickData.coupon_use_amount
                        pickupDetail.vat_cod_poundage_amount = pickData.vat_cod_poundage_amount
                    }
                }
            }
            _mActivity.onBackPressed()
        }
    }

    /**
     * Applies a confirmed weight edit (request 403) and redraws. A null bundle is ignored.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        if (requestCode == 403 && resultCode == Activity.RESULT_OK) {
            data ?: return
            @Suppress("UNUSED_VARIABLE")
            val position = data.getInt("position")
            val r = data.getSerializable("weightData") as WeightData
            (_mActivity as? PickupActivity)?.let {
                val ctab = it.mType6PickDetail?.parcel_info_list
                // partition splits the host list into parcels whose pno matches this one and the
                // rest. The first match is the element that gets edited.
                var p = ctab?.partition { it.pno == parcelData?.pno }?.first?.get(0)
                p?.let { parcel ->
                    parcel.exhibition_weight = r.weight!!
                    parcel.store_height = r.height ?: 0
                    parcel.store_length = r.length ?: 0
                    parcel.store_width = r.width ?: 0
                    // Re-points parcelData at the edited list element, so the redraw and later
                    // edits use the updated values.
                    parcelData = parcel
                }
            }
            showParcelInfo(parcelData!!)
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {

        // Sets an OK result with an empty bundle in advance, so the fragment that opened this page
        // receives RESULT_OK whenever it closes.
        setFragmentResult(Activity.RESULT_OK, Bundle())

        (_mActivity as? PickupActivity)?.mType6PickDetail?.let {
            // "pickPosition" indexes parcel_info_list, and the same element is both stored and
            // drawn.
            parcelData = it.parcel_info_list.get(arguments!!.getInt("pickPosition"))
            showParcelInfo(it.parcel_info_list.get(arguments!!.getInt("pickPosition")))
        }

        // Listeners are wired before the two buttons are hidden, so they act only if the buttons
        // are shown again.
        initListener()

        fillNew.visibility = View.GONE
        printOrder.visibility = View.GONE
    }

    /**
     * Prints directly when ConfigurationReader reports a connection. Otherwise it starts the
     * Bluetooth enable and scan chain first.
     */
    fun printOrder() {
        if (parcelData == null) return
        if (ConfigurationReader.isConnect()) {
            linkPrinterAndPrint()
        } else {
            connectBluetooth()
        }
    }

    /**
     * Fills every row from the given parcel, hides the edit arrows and side actions, and builds
     * the HTML fee summary.
     */
    private fun showParcelInfo(parcelData: TypeSixOrderData) {

        val sendAddress = ParcelTextFormatter.getFillAddress(parcelData.src_province_name, parcelData.src_city_name, parcelData.src_district_name, parcelData.src_detail_address)
        val receiveAddress = ParcelTextFormatter.getFillAddress(parcelData.dst_province_name, parcelData.dst_city_name, parcelData.dst_district_name, parcelData.dst_detail_address)

        send_address.updateViews(parcelData.src_name, parcelData.src_phone, sendAddress)
        send_address.mContactRight.visibility = View.GONE
        send_address.rightLine.visibility = View.GONE

        collect_address.mContactRight.visibility = View.GONE
        collect_address.rightLine.visibility = View.GONE
        // With a home phone, both numbers show joined by a comma, as "A,B". Without one, only
        // dst_phone shows.
        val phoneNumber = if (parcelData.dst_home_phone.isNullOrEmpty()) parcelData.dst_phone else "${parcelData.dst_phone},${parcelData.dst_home_phone}"
        collect_address.updateViews(parcelData.dst_name, phoneNumber, receiveAddress)

        tab_type.tvMiddle.text = parcelData.article_category_text.toString()
        tab_type.ivRight.visibility = View.GONE

        tab_weight.tvMiddle.text = ParcelTextFormatter.getWeightAndSizeOneLine(WeightData(parcelData.exhibition_weight, parcelData.store_height, parcelData.store_width, parcelData.store_length))

        tab_weight.ivRight.visibility = View.GONE

        tab_insure.tvMiddle.text = if (parcelData.insured) ParcelTextFormatter.getMoneyText(parcelData.insure_amount) else resources.getString(R.string.hint_no_insure)
        tab_insure.ivRight.visibility = View.GONE

        // The material row gets text, with a no-material hint as fallback, but the row itself is
        // hidden.
        tab_material.tvMiddle.text = if (parcelData.material_category_text.isNullOrEmpty()) resources.getText(R.string.hint_no_matical) else parcelData.material_category_text
        tab_material.visibility = View.GONE
        tab_remark.ivRight.visibility = View.GONE

        // substringBefore cuts from the first ".00" onward, so a formatted "150.00" shows as
        // "150". Text without ".00" stays whole. The row is shown only when COD is enabled.
        tabCOD.tvMiddle.text = if (parcelData.cod_enabled) ParcelTextFormatter.getMoneyText(parcelData.cod_amount).substringBefore(".00") else ""
        tabCOD.visibility = if (parcelData.cod_enabled) View.VISIBLE else View.GONE

        // With freight insurance, the amount shows as fixed colored text and its checkbox is
        // hidden.
        if (parcelData.freight_insure_enabled) {
            freightInsureView.visibility = View.VISIBLE
            freightInsureCheck.visibility = View.GONE
            freightInsureNumber.text = ParcelTextFormatter.getMoneyText(parcelData.freight_insure_amount)
            freightInsureNumber.setTextColor(resources.getColor(com.velmebex.express.update.R.color.color_3130))
        }

        // settlement category 2 shows the fee summary only when "isShow" is set
        if (parcelData.settlement_category == 2 && arguments?.getBoolean("isShow") != true) {
        } else {
            // Each fee is added as a label and a red amount ending in <br>. Optional lines appear
            // only when their amount is above zero or their flag is set.
            val discountRange = _mActivity.getString(R.string.discountRange)

            var totalStr = "${resources.getString(R.string.freight)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(parcelData.parcel_amount_before)}</font><br>"
            if (parcelData.upcountry && parcelData.upcountry_amount > 0) {
                // The remote-area fee is divided by 100 in integer math, so 2550 shows as 25 and
                // any remainder is dropped.
                totalStr = "${totalStr}<font color='#c5c5c5'>*${_mActivity.getString(R.string.remoteAreaHint)}${parcelData.upcountry_amount / 100} ${getString(R.string.th_unit)}</font><br>"
            }
            if (parcelData.material_amount > 0) {
                totalStr = "${totalStr}${resources.getString(R.string.material_fee)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(parcelData.material_amount)}</font><br>"
            }
            if (parcelData.insured) {
                totalStr = "${totalStr}${resources.getString(R.string.value_insurance_feeincluding_vat_)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(parcelData.insure_amount)}</font><br>"
            }
            if (parcelData.cod_enabled) {
                totalStr = "${totalStr}${resources.getString(R.string.codFee)}(exc.vat)&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(parcelData.cod_poundage_amount)}</font><br>"
            }
            if (parcelData.coupon_deduction_amount > 0) {
                // The coupon amount gets a leading minus sign and is followed by a grey
                // discount-range line.
                totalStr = "${totalStr}${resources.getString(R.string.discountDeduction)}&nbsp<font color='#Fe0000'>-${ParcelTextFormatter.getMoneyText(parcelData.coupon_deduction_amount)}</font><br>\n<font color='#c5c5c5'>$discountRange</font><br>"
            }
            if (parcelData.freight_insure_amount > 0) {
                totalStr = "${totalStr}${resources.getString(R.string.freightInsure)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(parcelData.freight_insure_amount)}</font><br>"
            }
            // The total label is excVatTotoal when COD is enabled and totoal otherwise. The amount
            // is store_total_amount.
            totalStr = "$totalStr${resources.getString(if (parcelData.cod_enabled) R.string.excVatTotoal else R.string.totoal)}&nbsp<font color='#Fe0000'>${ParcelTextFormatter.getMoneyText(parcelData.store_total_amount)}</font>"
            // Html.fromHtml renders the font colors and <br> breaks, while the raw newline counts
            // only as whitespace.
            tvDetailFee.text = Html.fromHtml(totalStr)
        }

        (_mActivity as? PickupActivity)?.let {
            // For pickup category 2, the new-fill button reads continue-pickup.
            if (it.mPickTaskDetail?.pickup_category == 2) {
                fillNew.text = resources.getString(R.string.continue_pickup)
            }
        }

        // The new-fill button is disabled once the host task's state equals
        // PickupData.STATE_FINISH.
        fillNew.isEnabled = (_mActivity as? PickupActivity)?.mPickTaskDetail?.state != PickupData.STATE_FINISH

        fill_title.tvTitle.text = resources.getString(R.string.parcelDetail)

        submit.visibility = View.GONE

    }
}
