/*
 * Runs the signing step of a parcel delivery. The courier picks a signer type, can add a
 * handwritten signature and one extra photo, picks a cash-on-delivery collection method, and
 * confirms. onViewPrepared reads the user settings and the DeliveryData shared with
 * DeliveryActivity, applies scan gating and any payment already made, and wires every listener.
 * Payment screens report back through onFragmentResult, which locks the payment options.
 * startSubmitDelivery uploads the images first, then deliveryConfirm posts the confirmation; on
 * success getDeliveryAward may return an award to the caller and close the screen.
 */
package com.velmebex.express.delivery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.velmebex.core.app.AppContext
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.airpay.AirPayFragment
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.flashpay.FlashPayFragment
import com.velmebex.express.gbpay.CodePayFragment
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.input.data.InputData
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.upload.OssUploader
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.task.data.stampToDate
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.data.DeliveryAward
import com.velmebex.express.task.data.DeliveryConfirmRequestBody
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.express.task.data.ImageInfo
import com.velmebex.express.task.data.SystemLocation
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.util.SystemLocationTracker
import com.velmebex.express.view.InterceptConstraintLayout
import com.velmebex.resource.common.R
import com.velmebex.analytics2.Analytics
import com.velmebex.award.api.DeliveryAwardApi
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.velmebex.widget.titlebar.TitleBar
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import kotlinx.android.synthetic.main.fragment_signer_choose.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import java.io.File

/**
 * Extends BaseScanFragment so a parcel scan can be required first. When the user's
 * scan_check_before_delivery_enable is true, overScanner must become true through
 * setLayoutsEnabled before signing, photos or confirmation are allowed.
 */
class SignerFragment : BaseScanFragment() {

    /**
     * Id of the selected signer category. It is -1 when the tag selection is emptied, and
     * confirmation refuses that value while the delivery state is 0. Id 0 refills the name box
     * with the recipient's name.
     */
    internal var singerId: Int = 0
    /**
     * Sent unchanged as the call duration field of the confirmation request body.
     */
    internal var callDuration: Long = 0
    /**
     * True once setLayoutsEnabled(true) has run. Each click listener checks it before it lets the
     * courier act on a scan-gated delivery.
     */
    private var overScanner: Boolean = false
    /**
     * Assigned from the layout in onViewPrepared. setLayoutsEnabled switches its isEnable flag
     * together with payLayout.
     */
    private var interceptLayout: InterceptConstraintLayout? = null
    private var payLayout: InterceptConstraintLayout? = null
    /**
     * Sent in the confirmation body to tell whether the parcel came in through the scanner.
     */
    internal var mIsFromScanner = true
    /**
     * Passed as send_msg_flag in the confirmation body. Nothing in this class reads it otherwise.
     */
    private var mIsNeedSendMessage: Boolean = false
    /**
     * Taken from the user info. It is compared with == true everywhere, so null acts like false:
     * no location tracking is started and the confirmation's location fields are sent empty.
     */
    private var systemLocationEnable: Boolean? = false
    /**
     * Starts with a null object key. uploadImage2Oss fills the key in, and later submits skip the
     * upload while the key is non-empty.
     */
    internal var mSignImage: ImageInfo? = null
    internal var mOtherImage: ImageInfo? = null
    /**
     * Read by tag position in the selection listener, so its order must match the tags shown in
     * choose_signer.
     */
    internal val signerList: ArrayList<ConfigItem> = java.util.ArrayList()

    /**
     * The same instance DeliveryActivity holds, so the payment flags and state set here are
     * visible to the activity. It must be assigned in onViewPrepared before any listener or
     * payment method touches it.
     */
    internal lateinit var mDeliveryData: DeliveryData
    /**
     * Only its illegal_bar_code is used, as a field of the confirmation body.
     */
    internal var mInputData: InputData? = null

    fun setMIsNeedSendMessage(isNeedSendMessage: Boolean) {
        this.mIsNeedSendMessage = isNeedSendMessage
    }

    fun getMIsNeedSendMessage(): Boolean = mIsNeedSendMessage

    fun getSignerList(): ArrayList<ConfigItem> = signerList

    fun setSystemLocationEnable(systemLocationEnable: Boolean?) {
        this.systemLocationEnable = systemLocationEnable
    }

    fun getSystemLocationEnable(): Boolean? = systemLocationEnable

    fun setSingerId(singerId: Int) {
        this.singerId = singerId
    }

    fun getSingerId(): Int = singerId

    /**
     * Locks the payment group on the credit option after it is paid. Every radio button is
     * disabled so the choice can no longer change, and payState is shown. The flag is set before
     * isChecked because checking fires the receiptType listener, and that listener starts
     * payWithFlashPay only while credit_payment_flag is false.
     */
    private fun setCreditPaymentUi() {
        mDeliveryData.credit_payment_flag = true
        flashQrReceipts.isChecked = true
        flashQrReceipts.isEnabled = false
        qrReceipts.isEnabled = false
        airPayReceipts.isEnabled = false
        flashQrReceipts.visibility = View.VISIBLE
        cashReceipts.isEnabled = false
        payState.visibility = View.VISIBLE
    }

    /**
     * Same locking for the QR option. qr_code_payment_flag is set first so that the programmatic
     * check does not relaunch payWithQrCode.
     */
    private fun setQrCodePaymentUi() {
        mDeliveryData.qr_code_payment_flag = true
        qrReceipts.isEnabled = false
        qrReceipts.isChecked = true
        airPayReceipts.isEnabled = false
        flashQrReceipts.isEnabled = false
        cashReceipts.isEnabled = false
        payState.visibility = View.VISIBLE
    }

    /**
     * Same locking for the AirPay option. The flag set on the first line stops the receiptType
     * listener from reopening AirPayFragment.
     */
    private fun setAirPayUi() {
        mDeliveryData.qr_code_payment_air_pay_flag = true
        airPayReceipts.isEnabled = false
        airPayReceipts.isChecked = true
        qrReceipts.isEnabled = false
        flashQrReceipts.isEnabled = false
        cashReceipts.isEnabled = false
        payState.visibility = View.VISIBLE
    }

    /** On (re)showing the screen, restarts the system location fix when the user's delivery needs it. */
    private fun refreshSystemLocation() {
        if (systemLocationEnable == true) SystemLocationTracker.startSystemLocation()
    }

    /**
     * Turns scan gating on or off in one place. Passing true lets the click listeners through,
     * because they all test overScanner.
     */
    internal fun setLayoutsEnabled(enable: Boolean) {
        interceptLayout?.isEnable = enable
        payLayout?.isEnable = enable
        overScanner = enable
    }

    override fun getLayoutRes(): Int = R.layout.fragment_signer_choose

    /**
     * All setup sits inside the user-info let. If getUserInfo() returns null, no views are wired
     * and mDeliveryData is never assigned.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        DeliveryHelper.getDeliveryService().getUserInfo()?.let {
            systemLocationEnable = it.system_location_enabled
            // The scanner setup of BaseScanFragment runs only when the user must scan before
            // delivery. Otherwise every scanner view and the parcel number row are hidden instead.
            if (it.scan_check_before_delivery_enable == true) {
                super.onViewPrepared(view, savedInstanceState)
                getView()?.findViewById<TitleBar>(R.id.titleBar)?.tvRight?.visibility = View.VISIBLE
            } else {
                view?.findViewById<View>(R.id.scanner)?.visibility = View.GONE
                view?.findViewById<FrameLayout>(R.id.flScan)?.visibility = View.GONE
                view?.findViewById<View>(R.id.toScan)?.visibility = View.GONE
                parcelId.visibility = View.GONE
                getView()?.findViewById<TitleBar>(R.id.titleBar)?.tvRight?.visibility = View.GONE
            }

            interceptLayout = _intercept
            payLayout = _pay_layout
            // Throws if the host activity is not a DeliveryActivity, because every later step
            // reads this data.
            mDeliveryData = (_mActivity as? DeliveryActivity)?.mDeliveryData ?: throw NullPointerException()
            // Checked in this order, so only one completed payment is restored. For example, with
            // both qr_code_payment_flag and credit_payment_flag true, the QR lock is applied.
            if (mDeliveryData.qr_code_payment_flag) {
                setQrCodePaymentUi()
            } else if (mDeliveryData.qr_code_payment_air_pay_flag) {
                setAirPayUi()
            } else if (mDeliveryData.credit_payment_flag) {
                setCreditPaymentUi()
            } else if (mDeliveryData.cod_enabled) {
                // Runs only for cash-on-delivery parcels that have no completed payment. It asks
                // the server whether credit payment is available: a code 1 reply with status 1
                // shows flashQrReceipts, and any other status hides it.
                lifecycleScope.launchWhenCreated {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(DeliverTaskService::class.java)
                        .creditAvailable(mDeliveryData.id)
                        .awaitFlashResponse()
                        ?.takeIf { it.code == 1 }
                        ?.data?.let {
                            flashQrReceipts.visibility = if (it.status == 1) View.VISIBLE else View.GONE
                        }
                }
            }

            // The amount row and the payment area appear only for COD parcels when QR payment is
            // open or the parcel allows AirPay.
            if (mDeliveryData.cod_enabled) {
                if (DeliveryHelper.getDeliveryService().qrPaymentIsOpen() || mDeliveryData.open_air_pay == true) {
                    _pay_layout.visibility = View.VISIBLE
                    receivableAmount.visibility = View.VISIBLE
                    receivableAmount.text = SpannableStringBuilder(getString(R.string.shouldReceivableAmount) + "  " + ParcelTextFormatter.getMoneyText(mDeliveryData.cod_amount) + "  THB").apply {
                        // Colours red the part from the end of the label to the space after the
                        // amount. With a 6-character label and amount text "100.00", the span
                        // covers indices 6 to 15, which is "  100.00 ", so "THB" keeps the default
                        // colour.
                        setSpan(ForegroundColorSpan(Color.parseColor("#fe0000")), resources.getString(R.string.shouldReceivableAmount).length, (getString(R.string.shouldReceivableAmount) + "  " + ParcelTextFormatter.getMoneyText(mDeliveryData.cod_amount) + " ").length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    _bank_abandon_list.visibility = View.VISIBLE
                }
            }


            // Prefills the signer name with the recipient's name. The selection listener may clear
            // or refill it later.
            editText.setText(SpannableStringBuilder(mDeliveryData.dst_name.toString()))
            // Fills signerList and the signer tags. The selection listener depends on that list.
            lifecycleScope.launchWhenCreated { loadSignerCategories() }

            lifecycleScope.launchWhenResumed {
                refreshSystemLocation()
            }


            titleBar.setOnclick(object : View.OnClickListener {
                override fun onClick(v: View) {
                    _mActivity.onBackPressed()
                }

            })
            // Shows the parcel number in the middle of the parcel row.
            parcelId.tvMiddle.text = mDeliveryData.recent_pno

            // While no scan has passed and the user must scan first, both intercept layouts start
            // disabled. setLayoutsEnabled(true) turns them back on.
            if (!overScanner) {
                if (it.scan_check_before_delivery_enable == true) {
                    interceptLayout?.isEnable = false
                    payLayout?.isEnable = false
                }
            }

            // Only the first selected position is used, so single selection is assumed. For
            // example, picking the tag at position 2 whose item id is "5" sets singerId to 5. The
            // name box is cleared on every change and refilled only for id 0.
            choose_signer.setOnSelectListener(object : TagFlowLayout.OnSelectListener {
                override fun onSelected(selectPosSet: Set<Int>) {
                    val selectedList = choose_signer.selectedList
                    singerId = if (selectedList.isNotEmpty()) signerList[selectedList.elementAt(0)].id.toInt() else -1

                    editText.text?.clear()
                    if (getSingerId() == 0) {
                        editText.setText(SpannableStringBuilder(mDeliveryData.dst_name))
                    }
                }
            })

            signConfirm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // For OTHER_TYPE deliveries, nothing proceeds until a scan has passed when the
                    // user must scan first.
                    if ((_mActivity as DeliveryActivity).mDeliveryType == DeliveryActivity.OTHER_TYPE && !overScanner && DeliveryHelper.getDeliveryService().getUserInfo()?.scan_check_before_delivery_enable == true) {
                        Toast.makeText(requireActivity(), getString(R.string.please_scan_parcel), Toast.LENGTH_SHORT).show()
                        return
                    }

                    // getDeliveryAward sets the state to 1 after a successful confirmation. The
                    // signer checks run only while it is still 0.
                    if (mDeliveryData.state == 0) {

                        if (singerId == -1) {
                            Toast.makeText(requireActivity(), getString(R.string.chose_signer), Toast.LENGTH_SHORT).show()
                            return
                        }

                        if ((_mActivity as DeliveryActivity).mDeliveryType == DeliveryActivity.OTHER_TYPE && !overScanner &&
                            DeliveryHelper.getDeliveryService().getUserInfo()?.scan_check_before_delivery_enable == true
                        ) {
                            Toast.makeText(requireActivity(), getString(R.string.gp_toast_scan_before_delivery), Toast.LENGTH_SHORT).show()
                            return
                        }
                    }
                    // 开始时间
                    val startTime = System.currentTimeMillis()

                    // For COD parcels with QR payment open, one of the four receipt options must
                    // be checked. Otherwise a toast is shown and nothing is submitted.
                    if (mDeliveryData.cod_enabled && DeliveryHelper.getDeliveryService().qrPaymentIsOpen() && !(qrReceipts.isChecked || airPayReceipts.isChecked || flashQrReceipts.isChecked || cashReceipts.isChecked)) {
                        Toast.makeText(_mActivity, "请选择收款方式", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // If stampToDate throws, the raw millisecond value is reported under
                    // start_time_origin instead.
                    Analytics.report("start_delivery_task", Bundle().apply {
                        try {
                            putString("start_time", stampToDate(startTime))
                        } catch (e: java.lang.Exception) {
                            putString("start_time_origin", startTime.toString())
                        }
                    })
                    // The rest of the submission happens in SignerConfirmClickListener, which
                    // receives this fragment.
                    SignerConfirmClickListener(this@SignerFragment).onClick(v)
                }
            })

            // Opens WriteActivity for a handwritten signature. It is blocked until a scan passes
            // when scanning is required, and does nothing when there is no user info.
            to_sign.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    DeliveryHelper.getDeliveryService().getUserInfo()?.let {
                        if (!overScanner) {
                            if (it.scan_check_before_delivery_enable == true) {
                                Toast.makeText(requireActivity(), getString(R.string.please_scan_parcel), Toast.LENGTH_SHORT).show()
                                return
                            }
                        }
                        toWriteName()
                    }
                }
            })

            // Configures the shared ImagePicker singleton before any photo can be picked through
            // otherImage.
            initImagePicker()

            // Before opening the picker, shows a privacy hint. Only the left button starts
            // toTakePhoto, and the right one does nothing.
            otherImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    DeliveryHelper.getDeliveryService().getUserInfo()?.let {
                        if (!overScanner) {
                            if (it.scan_check_before_delivery_enable == true) {
                                Toast.makeText(requireActivity(), getString(R.string.please_scan_parcel), Toast.LENGTH_SHORT).show()
                                return
                            }
                        }

                        HintDialog(_mActivity).run {
                            setMessage(getString(R.string.abandon_take_photo_customer_privacy))
                            hintView.findViewById<TextView>(R.id.hint_message).setTextColor(resources.getColor(R.color.color_fe00))
                            hintCancelView()
                            setButtonMessage(getString(R.string.confirm), "")
                            setListener(object : HintDialog.ButtonClickListener {
                                override fun leftClick() {
                                    toTakePhoto(imagePickRequestCode)
                                }

                                override fun rightClick() {}
                            })
                            show()
                        }
                    }
                }
            })

            // Starts a payment flow only when that method is not already completed. Cash has no
            // branch. Each payWith method clears the check, which calls this listener again with
            // -1, and -1 matches no branch.
            receiptType.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    when (checkedId) {
                        qrReceipts.id -> {
                            if (!mDeliveryData.qr_code_payment_flag) {
                                payWithQrCode()
                            }
                        }
                        airPayReceipts.id -> {
                            if (!mDeliveryData.qr_code_payment_air_pay_flag) {
                                payWithAirPay()
                            }
                        }
                        flashQrReceipts.id -> {
                            if (!mDeliveryData.credit_payment_flag) {
                                payWithFlashPay()
                            }
                        }
                    }
                }
            })
            // The QR option appears only when QR payment is open for the user, and AirPay only
            // when the parcel's open_air_pay is true.
            qrReceipts.visibility =
                    if (DeliveryHelper.getDeliveryService().qrPaymentIsOpen()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            airPayReceipts.visibility =
                    if (mDeliveryData.open_air_pay == true) View.VISIBLE else View.GONE

            // Starts location tracking for this screen. onDestroy stops it under the same flag.
            if (systemLocationEnable == true) {
                SystemLocationTracker.startSystemLocation()
            }
        }
    }

    /**
     * Runs on every resume, including the return from WriteActivity or the image picker.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launchWhenResumed {
            refreshSystemLocation()
            loadCallDuration()
        }
    }

    /**
     * Stops tracking only when systemLocationEnable is true, matching the start in onViewPrepared.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (systemLocationEnable == true) {
            SystemLocationTracker.stopSystemLocation()
        }
    }

    /**
     * Clears the check first, so the option does not look selected before payment completes. A
     * non-cancelable loading dialog covers the request for the parcel's AirPay info. On a code 1
     * reply, AirPayFragment opens with that info, the parcel number and the COD amount, and its
     * result arrives in onFragmentResult.
     */
    private fun payWithAirPay() {

        qrReceipts.isChecked = false
        receiptType.clearCheck()

        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(DeliverTaskService::class.java)
                    .getAirPayInfo(mDeliveryData.recent_pno)
                    .awaitFlashResponse(true, true)
                    ?.takeIf { it.code == 1 }
                    ?.data?.let {
                        val airPayFragment = AirPayFragment()
                        val data = Bundle()
                        it.pno = mDeliveryData.recent_pno
                        data.putSerializable(qrCodeKey, it)
                        data.putInt("codAmount", mDeliveryData.cod_amount)

                        airPayFragment.arguments = data
                        startForResult(airPayFragment, airPayRequestCode)
                    }
            } catch (error: FlashErrorResponse) {
                // An error code of 102603 locks the QR option and 102643 locks the AirPay option.
                // The server message is shown in either case.
                if (error.errorResponse.code == 102603) {
                    setQrCodePaymentUi()
                } else if (error.errorResponse.code == 102643) {
                    setAirPayUi()
                }

                Toast.makeText(requireActivity(), error.errorResponse.message, Toast.LENGTH_LONG).show()
            } finally {
                // Dismissed on every path, whether the request succeeds, returns no data or
                // throws.
                loadingDialog.dismiss()
            }
        }

    }

    /**
     * The QR counterpart of payWithAirPay. It fetches the parcel's QR pay info and opens
     * CodePayFragment under qrPayRequestCode, with the same error-code handling.
     */
    private fun payWithQrCode() {
        qrReceipts.isChecked = false
        receiptType.clearCheck()

        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(DeliverTaskService::class.java)
                    .getQrPayInfo(mDeliveryData.recent_pno)
                    .awaitFlashResponse(true, true)
                    ?.takeIf { it.code == 1 }
                    ?.data?.let {
                        val gbPayFragment = CodePayFragment()
                        val data = Bundle()
                        it.pno = mDeliveryData.recent_pno
                        data.putSerializable(qrCodeKey, it)
                        data.putInt("codAmount", mDeliveryData.cod_amount)

                        gbPayFragment.arguments = data
                        startForResult(gbPayFragment, qrPayRequestCode)
                    }
            } catch (error: FlashErrorResponse) {
                if (error.errorResponse.code == 102603) {
                    setQrCodePaymentUi()
                } else if (error.errorResponse.code == 102643) {
                    setAirPayUi()
                }
                Toast.makeText(requireActivity(), error.errorResponse.message, Toast.LENGTH_LONG).show()
            } finally {
                loadingDialog.dismiss()
            }
        }
    }

    /**
     * Credit payment needs no request here. FlashPayFragment gets the parcel number and COD amount
     * directly, and its result returns under flashPayRequestCode.
     */
    private fun payWithFlashPay() {

        flashQrReceipts.isChecked = false
        receiptType.clearCheck()
        val fragment = FlashPayFragment()
        fragment.mPno = mDeliveryData.recent_pno
        fragment.mCodAmount = mDeliveryData.cod_amount
        startForResult(fragment, flashPayRequestCode)
    }

    /**
     * The picker allows one image and no cropping, which is why onActivityResult reads only the
     * first returned item.
     */
    private fun initImagePicker() {
        val imagePicker = ImagePicker.getInstance()
        imagePicker.imageLoader = GlideImageLoader() // 设置图片加载器
        imagePicker.isShowCamera = true // 是否显示拍照按钮
        imagePicker.isCrop = false // 是否剪切图片
        imagePicker.selectLimit = 1 // 可以选择的图片张数
        imagePicker.outPutX = 200
        imagePicker.outPutY = 200
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A signature counts only with WriteActivity.RESULT_CODE and a fileName extra. The new
        // ImageInfo has no object key, so the next submit uploads it again.
        if (requestCode == writeNameRequestCode && resultCode == WriteActivity.RESULT_CODE && data != null) {
            val signerFileName = data.getStringExtra("fileName")
            if (signerFileName != null) {
                mSignImage = ImageInfo(signerFileName, null, null)
                iv_signature?.setImageBitmap(BitmapFactory.decodeFile(signerFileName))
                iv_signature?.visibility = View.VISIBLE
            }
        }

        // Only the first picked image is kept. Replacing it resets the object key, so the new file
        // is uploaded on the next submit.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && requestCode == imagePickRequestCode) {
            val imagesList = data?.getSerializableExtra("extra_result_items") as? ArrayList<*>

            if (imagesList == null || imagesList.isEmpty()) return
            otherImage?.let {
                mOtherImage = ImageInfo((imagesList[0] as ImageItem).path, null, null)

                // Loads the local file into the preview with automatic rotation, and resizes it to
                // 200 by 200 so the full image is not decoded for a thumbnail.
                val imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.Builder().scheme("file").path((imagesList[0] as ImageItem).path).build())
                    .setRotationOptions(RotationOptions.autoRotate())
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setResizeOptions(ResizeOptions(200, 200))
                    .build()

                val controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(otherImage?.controller)
                    .build()

                otherImage?.controller = controller
            }
        }
    }

    /**
     * Any non-null result bundle from a payment screen counts as a finished payment and locks the
     * matching option. A null bundle leaves the group unlocked, so the courier can choose again.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)

        //.. qr code
        if (data != null && requestCode == qrPayRequestCode) {
            setQrCodePaymentUi()
        } else if (data != null && requestCode == airPayRequestCode) { //..air pay
            setAirPayUi()
        } else if (data != null && requestCode == flashPayRequestCode) {
            setCreditPaymentUi()
        }

    }

    /**
     * continue_payment_flag is false for a normal submit and true when resubmitting from
     * showDeliveryWarning. The signature is uploaded first, then the extra photo, and any
     * exception counts as a failed upload. When neither image is set, isUploadSuccess stays false,
     * so the failure toast is shown and no confirmation is sent.
     */
    fun startSubmitDelivery(continue_payment_flag: Boolean = false) {
        hideSoftInput()

        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()

        lifecycleScope.launchWhenCreated {
            var isUploadSuccess = false
            try {
                if (mSignImage != null) {
                    // A non-empty key means an earlier attempt already uploaded this image. For
                    // example, if the signature succeeded and the photo failed, a retry uploads
                    // only the photo.
                    isUploadSuccess = if (mSignImage?.imageObjectKey.isNullOrEmpty()) {
                        uploadImage2Oss(mSignImage!!, deliveryConfirmKey)
                    } else {
                        true
                    }
                    if (!isUploadSuccess) {
                        // The coroutine can finish after the user has left the screen, so the
                        // views are touched only while the fragment and activity are still there.
                        if (!isDetached && !_mActivity.isFinishing && signConfirm != null) {
                            if (loadingDialog.isShowing) loadingDialog.dismiss()
                            Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_LONG).show()
                            signConfirm?.isEnabled = true
                        }
                        return@launchWhenCreated
                    }
                }
                if (mOtherImage != null) {
                    isUploadSuccess = if (mOtherImage?.imageObjectKey.isNullOrEmpty()) {
                        uploadImage2Oss(mOtherImage!!, deliveryConfirmOtherKey)
                    } else {
                        true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                isUploadSuccess = false
            }

            // Stops without confirming once the fragment is detached or the activity is finishing.
            if (isDetached || _mActivity.isFinishing || signConfirm == null) {
                return@launchWhenCreated
            }

            if (isUploadSuccess) {
                deliveryConfirm(
                    mDeliveryData.recent_pno,
                    getSingerId(),
                    editText.text.toString().trim(),
                    loadingDialog,
                    continue_payment_flag
                )
            } else {
                if (loadingDialog.isShowing) loadingDialog.dismiss()
                Toast.makeText(requireActivity(), R.string.image_loading_fail, Toast.LENGTH_LONG).show()
            }
            // Re-enables the confirm button after each attempt, whether the confirmation succeeded
            // or failed.
            signConfirm?.isEnabled = true
        }
    }

    /**
     * The locations come from preferences saved under system_location and gps_location, and only
     * when system location is enabled. Missing values become empty strings with null types. Only a
     * code 1 reply marks the delivery done, and only the award path sets the fragment result and
     * leaves the screen.
     */
    private suspend fun deliveryConfirm(
        pno: String,
        signerId: Int,
        signName: String,
        loadingDialog: LoadingDialog,
        continuePaymentFlag: Boolean = false
    ) {
        try {
            val location = if (systemLocationEnable == true) {
                PrefsUtils.getAnyObject("system_location", SystemLocation::class.java)
            } else {
                null
            }
            val gpsLocation = if (systemLocationEnable == true) {
                PrefsUtils.getAnyObject("gps_location", SystemLocation::class.java)
            } else {
                null
            }
            val service = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(DeliverTaskService::class.java)
            val response = service.deliveryConfirm(
                pno,
                DeliveryConfirmRequestBody(
                    signerId,
                    signName,
                    mSignImage?.imageObjectKey,
                    mOtherImage?.imageObjectKey,
                    when {
                        // The payment type is chosen in this order: QR 2, AirPay 4, credit 3, and
                        // anything else, including cash, 1.
                        qrReceipts.isChecked -> 2
                        airPayReceipts.isChecked -> 4
                        flashQrReceipts.isChecked -> 3
                        else -> 1
                    },
                    continuePaymentFlag,
                    callDuration,
                    mIsFromScanner,
                    send_msg_flag = mIsNeedSendMessage,
                    illegal_bar_code = mInputData?.illegal_bar_code,
                    system_lat = location?.system_lat ?: "",
                    system_lng = location?.system_lng ?: "",
                    system_location_at = location?.system_location_at ?: "",
                    system_location_type = location?.system_location_type,
                    gps_lat = gpsLocation?.system_lat ?: "",
                    gps_lng = gpsLocation?.system_lng ?: "",
                    gps_location_at = gpsLocation?.system_location_at ?: "",
                    gps_location_type = gpsLocation?.system_location_type
                )
            ).awaitFlashResponse(false, true)

            response?.takeIf { it.code == 1 }?.let {
                Analytics.report("success_delivery_task", Bundle().apply {
                    try {
                        putString("start_time", stampToDate(System.currentTimeMillis()))
                    } catch (e: java.lang.Exception) {
                        putString("start_time_origin", System.currentTimeMillis().toString())
                    }
                })
                DeliveryHelper.getDeliveryService().deliverySuccess(mDeliveryData)
                if (DeliveryHelper.getDeliveryService().awardIsOpen()) {
                    // When awards are closed, the screen stays open after a successful
                    // confirmation.
                    getDeliveryAward(pno, loadingDialog)
                }
            }
        } catch (error: FlashErrorResponse) {
            // Error code 102605 opens a warning dialog whose confirm button resubmits with
            // continuePaymentFlag true. Every other error only shows the server message.
            if (error.errorResponse.code == 102605) {
                showDeliveryWarning(error.errorResponse.message, signName)
            } else {
                Toast.makeText(requireActivity(), error.errorResponse.message, Toast.LENGTH_LONG).show()
            }
        } finally {
            if (loadingDialog.isShowing) loadingDialog.dismiss()
        }
    }

    /**
     * The dialog is dismissed before navigating. The award stays 0 and red stays off unless a code
     * 1 reply has bool_display set. For example, bool_show "1" with bool_reward "0" still gives
     * reward_amount but no red.
     */
    private suspend fun getDeliveryAward(pno: String, dialog: LoadingDialog) {
        var award = 0
        var showRed = false
        val response = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(DeliveryAwardApi::class.java)
            .getDeliveryAwardInfo(pno)
            .awaitFlashResponse()
        dialog.dismiss()
        if (response != null && response.code == 1) {
            val data = response.data
            if (data != null && data.bool_display) {
                award = data.reward_amount
                showRed = (data.bool_show == "1") && (data.bool_reward == "1")
            }
        }
        (_mActivity as? DeliveryActivity)?.mDeliveryData?.state = 1
        val result = Bundle()
        result.putSerializable(deliveryAwardKey, DeliveryAward(showRed, award))
        // The caller receives RESULT_OK with a DeliveryAward under deliveryAwardKey, then the
        // screen is popped.
        setFragmentResult(Activity.RESULT_OK, result)
        _mActivity.onBackPressed()
    }

    /**
     * The file name is the path after the last slash, so "/cache/x/signer.jpg" becomes
     * "signer.jpg". The server first returns upload data for that name and category, then the file
     * is uploaded. Only a 200 status writes the object key and URL into the caller's ImageInfo,
     * which is what lets retries skip it.
     */
    private suspend fun uploadImage2Oss(info: ImageInfo, category: String): Boolean {
        val fileName = info.ImagePath.substringAfterLast("/")
        val response = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(DeliverTaskService::class.java)
            .signerUploadPrefer(fileName, category)
            .awaitFlashResponse()
        if (response == null || response.code != 1) {
            return false
        }
        val result = uploadImage(response.data, info.ImagePath)
        if (result != null && result.statusCode == 200) {
            info.imageObjectKey = response.data.object_key
            info.imageUrl = response.data.object_url
        }
        return result != null && result.statusCode == 200
    }

    /**
     * Runs UploadImageTask on Dispatchers.Default, off the main thread, and returns its result or
     * null.
     */
    private suspend fun uploadImage(data: ImagePreData, imagePath: String): PutObjectResult? =
        withContext(lifecycleScope.coroutineContext + Dispatchers.Default) {
            UploadImageTask(data, imagePath).run()
        }

    /**
     * Left confirms and resubmits with the continue flag. Images already uploaded keep their keys,
     * so only the confirmation is sent again. Right just closes the dialog.
     */
    private fun showDeliveryWarning(msg: String, signName: String) {
        HintDialog(_mActivity).run {
            setListener(object : HintDialog.ButtonClickListener {
                override fun leftClick() {
                    startSubmitDelivery(true)
                }

                override fun rightClick() {

                }

            })
            setMessage(msg)
            show()
        }
    }

    /**
     * The picked image comes back in onActivityResult under the given requestCode.
     */
    fun toTakePhoto(requestCode: Int) {
        val intent = Intent(context, ImageGridActivity::class.java)
        intent.putExtra("TAKE", true)
        startActivityForResult(intent, requestCode)
    }

    /**
     * The signature file path is built per parcel. For example, parcel TH123 gives singer_path +
     * "TH123signer.jpg", so signing again overwrites the same file.
     */
    fun toWriteName() {
        val intent = Intent(context, WriteActivity::class.java)
        intent.putExtra("fileName", singer_path + mDeliveryData.recent_pno + signerFileName)
        startActivityForResult(intent, writeNameRequestCode)
    }

    /**
     * A null inputData is replaced with an empty InputData, so ScanCheckTask always receives one.
     */
    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            // The server checks the scanned code against the parcel; only its answer unlocks the screen.
            ScanCheckTask(this@SignerFragment, result, inputData ?: InputData(null, null), isFromScanner, loadingDialog).run()
        }
    }

    companion object {
        const val signerFileName = "signer.jpg"
        const val deliveryConfirmKey = "deliveryConfirm"
        const val deliveryConfirmOtherKey = "deliveryConfirmOther"
        const val deliveryAwardKey = "deliveryAward"
        /**
         * qrPayRequestCode, airPayRequestCode and flashPayRequestCode come back through
         * onFragmentResult. writeNameRequestCode and imagePickRequestCode come back through
         * onActivityResult.
         */
        const val qrPayRequestCode = 11
        const val airPayRequestCode = 12
        const val qrCodeKey = "qrcod"

        const val writeNameRequestCode = 12
        const val imagePickRequestCode = 20
        const val flashPayRequestCode = 31
        /**
         * Ends with a file separator, so toWriteName can append a file name directly.
         */
        val singer_path: String

        init {
            // Evaluated once when the companion is first used, so AppContext must already
            // hold the application context.
            val context: Context = AppContext.applicationContext()
            singer_path = context.externalCacheDir?.absolutePath + File.separator
        }

    }
}
