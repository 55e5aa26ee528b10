/*
 * Runs a change-address screen for a scanned parcel. A scan fetches parcel detail, fills the
 * sender and receiver views and the cached AddressData fields, and enables printing once both
 * addresses exist. Tapping an address opens an editor fragment, and its result replaces that
 * cached address. Printing builds a ChangeAddressBody from the cached addresses and hands it to a
 * PrintBaseAction whose hooks save the edit, fetch print info for the returned pno and clear the
 * form. The parcel status from the detail chooses a follow-up dialog, and mPno blocks new scans
 * while a detail request is pending.
 */
package com.velmebex.express.bigbar.keeper

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.address.CollectAddressFragment
import com.velmebex.express.address.addressdialog.SendAddressFragment
import com.velmebex.express.bigbar.PhotoUploadFragment
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ChangeAddressBody
import com.velmebex.express.print.PrintBaseAction
import com.velmebex.express.print.PrintState
import com.velmebex.express.task.data.AddressData
import com.velmebex.express.task.data.ChangeAddressGetInfo
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PkgInfo
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.HintDialogView
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.chang_address_fragment.*
import kotlinx.android.synthetic.main.hint_print_again.view.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit
import com.velmebex.express.update.R as UpdateR

class ScanChangeAddressFragment : BaseScanFragment() {

    /**
     * Order id of the detail request now pending. scanResult ignores scans while it is non-empty,
     * and getParcelInfo clears it as soon as the response arrives, whether or not it succeeded.
     */
    protected var mPno: String? = null

    // 改地址是否订错到99网点
    var is99Parcel = false

    /**
     * Null means the address is not filled in yet. The print button is enabled only when this and
     * receiverAddressData are both non-null, and resetViews clears both.
     */
    private var sendAddressData: AddressData? = null //基础信息
    private var receiverAddressData: AddressData? = null //基础信息
    /**
     * Detail from the last successful fetch. The print click reads its printing_count to decide
     * whether to ask for confirmation before reprinting.
     */
    var mParcelDetail: ChangeAddressGetInfo? = null

    /**
     * Scan context from the latest getParcelInfo call. A manual print click sends the same image
     * keys, reason and scanner flag as the automatic print would.
     */
    var mInputData: InputData? = null
    var mIsFromScanner: Boolean? = null

    override fun getLayoutRes(): Int = R.layout.chang_address_fragment

    /**
     * The only input parameter this screen supplies is the "isNoTh" flag, set to true.
     */
    override fun getInputParams(): Bundle {
        val bundle = Bundle()
        bundle.putBoolean("isNoTh", true)
        return bundle
    }


    /**
     * Listeners are attached after the base class has prepared the view, so the synthetic view
     * references exist.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        initListener()
    }


    /**
     * Asks for confirmation before a reprint. alertDialog is declared before the builder runs so
     * that the button listeners created inside it can dismiss the dialog that show() returns
     * later.
     */
    private fun hintPrintAgain(body: ChangeAddressBody) {
        var alertDialog: DialogInterface? = null
        alertDialog = _mActivity.alert {
            val contentView = LayoutInflater.from(context).inflate(R.layout.hint_print_again, null)
            val hintMessageReason = contentView.hintMessage
            hintMessageReason.text = this@ScanChangeAddressFragment.resources.getString(R.string.confirm_print_again_new)
            contentView.cancelPrint.setOnClickListener {
                alertDialog?.dismiss()
            }
            contentView.confirmPrint.setOnClickListener {
                alertDialog?.dismiss()
                initPrintWrapper(body)
            }
            customView = contentView
        }.show()
    }

    /**
     * Each call replaces mPrintAction with a new action bound to this body and starts its print
     * flow at once; an earlier action is simply overwritten.
     */
    private fun initPrintWrapper(body: ChangeAddressBody) {
        val context = this@ScanChangeAddressFragment
        mPrintAction = object : PrintBaseAction(context) {

            // Clears the form once the printer connects, then keeps the base class result.
            override suspend fun afterConnect(): Boolean {
                resetViews()
                return super.afterConnect()
            }

            override suspend fun afterPrint(data: ParcelData, success: Boolean) {
                resetViews()
            }

            // Saves the edited addresses through editSaveAddress. Only a response code of 1 yields
            // data; any other code or a missing response gives null, which getParcelDataWrapper
            // treats as failure.
            override suspend fun getParcelData(): ParcelData? {
                return Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(ParcelService::class.java)
                        .editSaveAddress(body)
                        .awaitFlashResponse()?.takeIf { it.code == 1 }?.data
            }

            // Runs two requests in sequence under one loading dialog: the save, then getPrintInfo
            // for the saved pno. No dialog is shown when mContext has no activity. Returns null if
            // either step fails.
            override suspend fun getParcelDataWrapper(): ParcelData? {

                // 显示loading
                val loadingDialog = mContext.activity?.let {
                    LoadingDialog(it).apply {
                        setMessage(mContext.getString(R.string.link_printer))
                        setCancelable(false)
                        show()
                    }
                }

                val printData = getParcelData()

                // A failed save closes the dialog here, because the later dismiss is never reached
                // on this path.
                if (printData == null) {
                    loadingDialog?.dismiss()
                    return null
                }

                //处理打印所需字段
                val res = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(ParcelService::class.java)
                        .getPrintInfo(printData.pno)
                        .awaitFlashResponse()

                // Dismissed before the code is checked, so the success and failure paths below
                // both leave the dialog closed.
                loadingDialog?.dismiss()

                if (res?.code == 1) {
                    val printInfo = res.data
                    if (printInfo != null) {
                        // Copies the flag from the save result onto the returned print data, so
                        // the print info carries the value the save produced.
                        printInfo.address_error_enabled = printData.address_error_enabled
                        return printInfo
                    }
                }
                return null
            }


            // Tags printOrder with this action, shows the recent pno and resets is99Parcel.
            // Returns true only when address_error_enabled is set. In that case it also shows a
            // non-cancelable dialog whose left button restarts printWrapper from
            // PrintState.BeforePrint and whose right button does nothing. Otherwise it returns
            // false.
            override suspend fun beforePrint(data: ParcelData): Boolean {
                printOrder.tag = this
                parcelNumber.tvMiddle.text = data.recent_pno
                is99Parcel = false
                if (data.address_error_enabled) {

                    val c = HintDialog(_mActivity)
                    c.setMessage("${getString(R.string.auto_commit_address_error)}")
                    c.setButtonMessage(getString(UpdateR.string.confirm), getString(UpdateR.string.cancel))
                    c.hintCancelView()
                    c.setCancelable(false)
                    c.setListener(object : HintDialog.ButtonClickListener {
                        override fun leftClick() {
                            lifecycleScope.launchWhenCreated {
                                mPrintAction?.printWrapper(PrintState.BeforePrint)
                            }
                        }

                        override fun rightClick() {
                        }
                    })
                    c.show()
                    return true
                }
                return false
            }
        }
        // Starts the print flow for the action just assigned above.
        lifecycleScope.launchWhenCreated {
            mPrintAction?.printWrapper()
        }
    }


    /**
     * Returns the form to its empty state: caches cleared, fields blank, address views hidden with
     * hint text, print disabled and untagged. mInputData, mIsFromScanner and is99Parcel keep their
     * values.
     */
    fun resetViews() {
        sendAddressData = null
        receiverAddressData = null
        mParcelDetail = null
        tbOrderId.tvMiddle.text = ""
        parcelNumber.tvMiddle.text = ""
        sendAddress.visibility = View.GONE
        sendAddress.updateViews("", "", resources.getString(R.string.hint_send))
        receiverAddress.visibility = View.GONE
        receiverAddress.updateViews("", "", resources.getString(R.string.hint_collect))
        printOrder.isEnabled = false
        printOrder.tag = null
    }

    /**
     * Shows a blocking loading dialog, records the scan context and clears the form, then fetches
     * the detail in lifecycleScope.
     */
    protected fun getParcelInfo(orderId: String, replacedEnabled: Boolean = false, isFromScanner: Boolean?, inputData: InputData?) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        mPno = orderId
        mIsFromScanner = isFromScanner
        mInputData = inputData

        // The form is cleared before the request, so addresses from the previous parcel cannot be
        // printed while the new detail loads.
        resetViews()
        lifecycleScope.launchWhenCreated {
            val res = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .getDetailInfo(orderId, isFromScanner)
                    .awaitFlashResponse()
            // Cleared regardless of the result, so the next scan is accepted again.
            mPno = null
            loadingDialog.let {
                if (it != null) {
                    if (it.isShowing) {
                        it.dismiss()
                    }
                }
            }
            // The synthetic lookup can yield null once the fragment's view is gone; in that case
            // the code stops before touching any views.
            if (printOrder == null) {
                return@launchWhenCreated
            }

            printOrder.tag = null
            // On a null response or a code other than 1, the form stays as resetViews left it:
            // hidden addresses and print disabled.
            val detail = res?.takeIf { it.code == 1 }?.data ?: return@launchWhenCreated
            mParcelDetail = detail
            tbOrderId.tvMiddle.text = detail.pkg_code
            parcelNumber.tvMiddle.text = detail.recent_pno

            sendAddress.visibility = View.VISIBLE
            receiverAddress.visibility = View.VISIBLE

            // The receiver is prefilled only when the detail address, province and city are all
            // non-empty. Otherwise the view shows its hint, and receiverAddressData stays null
            // until the user enters an address. With dst_phone 081 and dst_home_phone 02, the
            // phone line reads "081,02"; with no home phone it reads "081".
            if (!detail.dst_detail_address.isNullOrEmpty()
                    && !detail.dst_province_name.isNullOrEmpty()
                    && !detail.dst_city_name.isNullOrEmpty()) {
                receiverAddress.updateViews(
                        detail.dst_name.toString(),
                        "${detail.dst_phone}" + "${detail.dst_home_phone?.let { ",$it" } ?: ""}",
                        detail.dst_detail_address.toString(),
                        ParcelTextFormatter.getStandThreeAddress(detail.dst_province_name, detail.dst_city_name, detail.dst_district_name).toString(),
                        detail.dst_postal_code.toString()
                )
                // The country code is fixed to "TH" for the cached address.
                receiverAddressData = AddressData(
                        detail.dst_name.toString(),
                        detail.dst_phone.toString(),
                        detail.dst_home_phone,
                        "TH",
                        detail.dst_province_code.toString(),
                        detail.dst_province_name.toString(),
                        detail.dst_city_code.toString(),
                        detail.dst_city_name.toString(),
                        detail.dst_district_code,
                        detail.dst_district_name,
                        detail.dst_detail_address.toString(),
                        detail.dst_postal_code.toString()
                )
            }
            if (!detail.src_detail_address.isNullOrEmpty()
                    && !detail.src_province_name.isNullOrEmpty()
                    && !detail.src_city_name.isNullOrEmpty()) {
                sendAddress.updateViews(
                        detail.src_name.toString(),
                        detail.src_phone.toString(),
                        detail.src_detail_address.toString(),
                        ParcelTextFormatter.getStandThreeAddress(detail.src_province_name, detail.src_city_name, detail.src_district_name).toString(),
                        detail.src_postal_code.toString()
                )
                // The sender's second phone is always null.
                sendAddressData = AddressData(
                        detail.src_name.toString(),
                        detail.src_phone.toString(),
                        null,
                        "TH",
                        detail.src_province_code.toString(),
                        detail.src_province_name.toString(),
                        detail.src_city_code.toString(),
                        detail.src_city_name.toString(),
                        detail.src_district_code,
                        detail.src_district_name,
                        detail.src_detail_address.toString(),
                        detail.src_postal_code.toString()
                )
            }
            // Later passed to the receiver editor as "is_99".
            is99Parcel = detail.dst_district_default

            if (sendAddressData != null && receiverAddressData != null) {
                printOrder.isEnabled = true
            }
            // Prints automatically only when the server allows printing, the parcel has never been
            // printed (count 0) and both addresses were prefilled.
            if (detail.print_enabled && detail.printing_count == 0
                    && sendAddressData != null && receiverAddressData != null) {
                // The arguments are positional and must follow ChangeAddressBody's constructor
                // order: sender fields first, then receiver fields, then pkg_code, recent_pno and
                // the scan context.
                val body = ChangeAddressBody(sendAddressData?.name.toString(),
                        sendAddressData?.phone.toString(),
                        sendAddressData?.country_code.toString(),
                        sendAddressData!!.province_code.toString(),
                        sendAddressData?.city_code.toString(),
                        sendAddressData?.district_code ?: "",
                        sendAddressData?.detail_address.toString(),
                        sendAddressData?.postal_code.toString(),
                        sendAddressData?.country_code.toString(),
                        receiverAddressData?.province_code.toString(),
                        receiverAddressData?.city_code.toString(),
                        receiverAddressData!!.district_code ?: "",
                        receiverAddressData?.detail_address.toString(),
                        receiverAddressData?.postal_code.toString(),
                        receiverAddressData?.name.toString(),
                        receiverAddressData?.phone.toString(),
                        receiverAddressData?.phone2,
                        detail.pkg_code,
                        detail.recent_pno,
                        isFromScanner,
                        inputData?.image_keys,
                        inputData?.input_reason_category,
                        inputData?.illegal_bar_code,
                        inputData?.manual_import_reason)
                initPrintWrapper(body)
            }
            // Statuses 1 and 5 show the unentered dialog, 8 offers a photo upload and 4 shows an
            // exception notice. Any other status, such as 111, shows nothing. These dialogs can
            // appear even after an automatic print has started.
            when (detail.status) {
                STATUS_UNENTERED -> {
                    showUnenteredDialog()
                }
                STATUS_TAKE_PHOTO ->
                    showTakePhotoDialog(PkgInfo(detail.id,
                            detail.pkg_code ?: "",
                            detail.status,
                            detail.dst_name))
                STATUS_ENTERING_EXCEPTION -> hintEnteringException()
                STATUS_REWRITE -> showUnenteredDialog()
            }
        }
    }

    companion object {
        const val STATUS_UNENTERED = 1 // 此订单未进行录单操作
        const val STATUS_ENTERING_EXCEPTION = 4 // 录单异常
        const val STATUS_TAKE_PHOTO = 8 //待拍照
        const val STATUS_REWRITE = 5
        const val STATUS_OTHER = 111
        const val KEY_BARCODE_ID = "barcodeId"
    }

    /**
     * Drops the scan while a detail request is pending; otherwise it starts a fetch with
     * replacedEnabled false.
     */
    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        if (!mPno.isNullOrEmpty()) {
            return
        }
        getParcelInfo(orderId, false, isFromScanner, inputData)
    }

    private fun initListener() {
        // Request codes 1001 and 1002 must match the checks in onFragmentResult. The current
        // cached address is passed to the editor as its starting value and may be null.
        sendAddress.setOnClickListener {
            val sendAddressFragment = SendAddressFragment()
            val args = Bundle()
            args.putSerializable("addressData", sendAddressData)
            sendAddressFragment.arguments = args
            startForResult(sendAddressFragment, 1001)
        }

        receiverAddress.setOnClickListener {
            val collectAddressFragment = CollectAddressFragment()
            val args = Bundle()
            args.putSerializable("addressData", receiverAddressData)
            args.putBoolean("is_99", is99Parcel)
            collectAddressFragment.arguments = args
            startForResult(collectAddressFragment, 1002)
        }

        // Leaving the screen always reports RESULT_OK and finishes the hosting activity.
        titleBar.back.setOnClickListener {
            hideSoftInput()
            _mActivity.setResult(Activity.RESULT_OK)
            _mActivity.finish()
        }

        // The null checks repeat the enabled-state rule, because the button state and the caches
        // are updated separately. The order id and pno are read from the displayed text, which
        // beforePrint may have set to recent_pno.
        printOrder.setOnClickListener {
            if (sendAddressData == null) {
                Toast.makeText(requireActivity(), R.string.hintInputSendAddress, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (receiverAddressData == null) {
                Toast.makeText(requireActivity(), R.string.hintInputCollectAddress, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val body = ChangeAddressBody(sendAddressData!!.name.toString(),
                    sendAddressData!!.phone.toString(),
                    sendAddressData!!.country_code.toString(),
                    sendAddressData!!.province_code.toString(),
                    sendAddressData!!.city_code.toString(),
                    sendAddressData!!.district_code ?: "",
                    sendAddressData!!.detail_address.toString(),
                    sendAddressData!!.postal_code.toString(),
                    sendAddressData!!.country_code.toString(),
                    receiverAddressData!!.province_code.toString(),
                    receiverAddressData!!.city_code.toString(),
                    receiverAddressData!!.district_code ?: "",
                    receiverAddressData!!.detail_address.toString(),
                    receiverAddressData!!.postal_code.toString(),
                    receiverAddressData!!.name.toString(),
                    receiverAddressData!!.phone.toString(),
                    receiverAddressData!!.phone2,
                    tbOrderId.tvMiddle.text.toString(),
                    parcelNumber.tvMiddle.text.toString(),
                    mIsFromScanner,
                    mInputData?.image_keys,
                    mInputData?.input_reason_category,
                    mInputData?.illegal_bar_code,
                    mInputData?.manual_import_reason)
            // Confirmation is asked only when printing_count is above 1. For example, a count of 2
            // shows the dialog, while 0, 1 or no loaded detail prints directly.
            if (mParcelDetail?.printing_count != null && mParcelDetail!!.printing_count > 1) {
                hintPrintAgain(body)
            } else {
                initPrintWrapper(body)
            }
        }
    }

    /**
     * Results are applied only for RESULT_OK with a bundle that contains "addressData"; a
     * cancelled editor leaves the cached address unchanged.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        data?.let {
            if (requestCode == 1001 && Activity.RESULT_OK == resultCode) {
                it.getSerializable("addressData")?.let {
                    val addressData = it as AddressData
                    sendAddressData = addressData
                    sendAddress.updateViews(
                            it.name,
                            it.phone,
                            ParcelTextFormatter.getFillAddress(it.province_name, it.city_name, it.district_name, it.detail_address),
                            it.postal_code
                    )
                    // Printing is enabled only if the receiver address is already cached.
                    printOrder.isEnabled = receiverAddressData != null
                }
            }
            if (requestCode == 1002 && Activity.RESULT_OK == resultCode) {
                it.getSerializable("addressData")?.let {
                    val addressData = it as AddressData
                    printOrder.isEnabled = sendAddressData != null
                    receiverAddressData = addressData
                    receiverAddress.updateViews(
                            addressData.name,
                            if (addressData.phone2.isNullOrEmpty()) addressData.phone else "${addressData.phone},${addressData.phone2}",
                            ParcelTextFormatter.getFillAddress(addressData.province_name, addressData.city_name, addressData.district_name, addressData.detail_address),
                            addressData.postal_code
                    )
                }
            }
        }
    }

    /**
     * Routes the back key through the title-bar handler, so both ways out finish the same way, and
     * returns true to consume the event.
     */
    override fun onBackPressedSupport(): Boolean {
        titleBar.back.callOnClick()
        return true
    }

    /**
     * The left button only closes the dialog. The right button or cancelling it clears the form,
     * which drops the parcel.
     */
    private fun showUnenteredDialog() {
        val c = HintDialog(_mActivity)
        c.setButtonMessage(getString(R.string.reWriteIn), getString(R.string.laterHandle))
        c.setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {
            }

            override fun rightClick() {
                resetViews()
            }
        })
        c.setOnCancelListener {
            resetViews()
        }
        c.setMessage(getString(R.string.packageUnEntering))
        c.setCancelable(false)
        c.show()
    }

    /**
     * The view is built on ExpressApplication's current top activity, which must be non-null. The
     * dialog reference lets the confirm listener dismiss it.
     */
    private fun hintEnteringException() {
        var dialog: DialogInterface? = null
        dialog = requireActivity().alert {
            customView = HintDialogView(ExpressApplication.instance().mTopActivity!!).setViewText(
                    getString(R.string.hintEnteringException),
                    ExpressApplication.instance().resources.getString(UpdateR.string.confirm)
            ).onConfirmClickListener {
                dialog?.dismiss()
            }
        }.show()
    }

    /**
     * Opens CourierShellActivity with the photo upload fragment's class name and a params bundle
     * holding PkgInfo under KEY_BARCODE_ID.
     */
    private fun startPhotoUpload(info: PkgInfo) {
        val pair = arrayOf(
                "fragment_class_name" to PhotoUploadFragment::class.java.canonicalName,
                "params" to Bundle().also {
                    it.putSerializable(KEY_BARCODE_ID, info)
                }
        )
        AnkoInternals.internalStartActivity(requireActivity(), CourierShellActivity::class.java, pair)
    }

    private fun showTakePhotoDialog(pkgInfo: PkgInfo) {
        val c = HintDialog(_mActivity)
        c.setButtonMessage(getString(R.string.reWriteIn), getString(R.string.takePhoto))
        c.setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {
            }

            override fun rightClick() {
                startPhotoUpload(pkgInfo)
                // The form is cleared one second after the photo screen is launched, posted
                // through printOrder's handler.
                printOrder.postDelayed({
                    resetViews()
                }, 1000L)
            }
        })
        c.setOnCancelListener {
            resetViews()
        }
        c.setMessage(getString(R.string.takephotoOrEnteringHint))
        c.setCancelable(false)
        c.show()
    }
}
