/*
 * Confirms delivery of a scanned parcel. The courier picks a signer category, captures a signature
 * and, for cash-on-delivery parcels, settles a payment channel before submitting. The shared state
 * is deliveryInfo, singerId, signerIdCard/signerPhone, paymentFlag, inputData and the dial flags.
 * judgeEnable recomputes the confirm button from that state after every change. checkNewRules
 * merges local, server and system call records into a code from -1 to 3, and that code picks which
 * dial prompt to show. Payment, pickup, signature and photo sub-screens are started with request
 * codes and report back through onActivityResult or onFragmentResult, which mark the step done. A
 * successful confirm resets all per-parcel state and then asks for a delivery award.
 */
package com.velmebex.express.bigbar.courier

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.CallLog
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.analytics2.Analytics
import com.velmebex.award.api.DeliveryAwardApi
import com.velmebex.call.listener.CallStateListener
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.FlashHttpCallBack
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.airpay.AirPayFragment
import com.velmebex.express.call.CallReporter
import com.velmebex.express.call.ContactPositionCategory
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.configuration.data.ContactsListCounter
import com.velmebex.express.delivery.BackPickupFragment
import com.velmebex.express.delivery.SignerFragment
import com.velmebex.express.delivery.TransportResponsePickupFragment
import com.velmebex.express.delivery.WriteActivity
import com.velmebex.express.flashpay.FlashPayFragment
import com.velmebex.express.gbpay.CodePayFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.Login
import com.velmebex.express.permission.PermissionFragment
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.express.permission.toWriteNameWithPermissionCheck
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.reimbursement.imagepicker.GlideImageLoader
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.DeliveryConfirmRequestBody
import com.velmebex.express.task.data.DeliveryInfo
import com.velmebex.express.task.data.SystemLocation
import com.velmebex.express.task.data.stampToDate
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.upload.OssUploader
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.util.SystemLocationTracker
import com.velmebex.express.util.getCallString
import com.velmebex.express.util.startCall
import com.velmebex.widget.dialog.AwardDialog
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import kotlinx.android.synthetic.main.fragment_confrim_delivery.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.ArrayList
import com.velmebex.express.courier.R
import com.velmebex.express.update.R as UpdateR

/**
 * Delivery confirmation screen. It also acts as a CallReporter, so call-history code can ask it
 * for the current parcel number, position category and channel.
 */
open class DeliveredFragment : PermissionFragment(), CallReporter {


    /**
     * Assigned each time the courier dials from a prompt, and kept so onDestroy can unregister it
     * from mTelephonyManager.
     */
    var mFlashPhoneStateListener: CallStateListener? = null
    /**
     * Obtained in onViewPrepared, so it is null before the view is prepared.
     */
    var mTelephonyManager: TelephonyManager? = null
    /**
     * judgeEnable requires that at least one of signerIdCard and signerPhone is non-empty. Both
     * are cleared after a successful confirm.
     */
    var signerIdCard: String? = null
    var signerPhone: String? = null
    /**
     * Details of the parcel being delivered. It is null until a parcel is queried and again after
     * a successful confirm. Several methods dereference it with !!, so they must only run while a
     * parcel is loaded.
     */
    var deliveryInfo: DeliveryInfo? = null
    /**
     * Set to true when toQueryInfo shows its loading dialog.
     */
    var isShowing = false
    /**
     * Last list returned by the image picker, replaced on each picker result.
     */
    var images: ArrayList<ImageItem>? = null
    /**
     * Sent twice in the confirm request: inside the body and as a separate argument.
     */
    var paymentFlag: Boolean? = null;
    /**
     * Extra data that came with the scan; its image keys, reason category and illegal bar code go
     * into the confirm body.
     */
    var inputData: InputData? = null;
    /**
     * Set only when the courier chooses vote-to-confirm in hintDailePhone; sent as
     * vote_dial_number_confirm.
     */
    var voteConfirmed = false;
    /**
     * True once the call history shows a call of at least 6 seconds (code 0) or the courier votes
     * to confirm.
     */
    var dialChecked = false;
    /**
     * Read from the user profile in onViewPrepared. It gates both location tracking and attaching
     * stored locations to the confirm request.
     */
    var systemLocationEnable: Boolean? = false

    /**
     * Filled from the "signer_category" configuration and used as the tag adapter's backing list.
     */
    var signerList = ArrayList<ConfigItem>()
    /**
     * -1 means no signer category is selected. judgeEnable keeps confirm disabled while it is -1.
     */
    var singerId = -1
    /**
     * toTakePhoto subtracts the number of selected images from this limit: 1 - 0 = 1 before a
     * pick, 1 - 1 = 0 after one.
     */
    private val selectLimit = 1;
    var selImageList = ArrayList<ImageItem>()

    override fun getLayoutRes(): Int {
        return R.layout.fragment_confrim_delivery
    }


    /**
     * Runs inside the lifecycle scope because the call-history lookup suspends. If customer claim
     * is enabled, the claim dialog is shown before the history check.
     */
    fun checkNewRules() {
        lifecycleScope.launchWhenCreated {
            if (deliveryInfo?.customer_claim_enabled == true) {
                customerClaimDialog(CheckNewRulesAction)
            }
            // Codes -1 and 3 offer only a dial button. Codes 1 and 2 also allow a vote to confirm.
            // Code 0 just sets dialChecked without any dialog.
            when (getDeliveryPhoneContactDetail(deliveryInfo!!.recent_pno, deliveryInfo!!.dst_phone)) {

                -1 -> {
                    dailePhone(getString(R.string.no_call_message))
                }
                0 -> {
                    dialChecked = true
                }
                1 -> { //有通话记录，但通话时长均不足6秒
                    hintDailePhone(getString(R.string.dial_less_six))
                }
                2 ->
                { //无接通记录，但有振铃时长达到10秒的呼叫
                    hintDailePhone(getString(R.string.diabolo_more_ten))
                }
                3 ->

                    dailePhone(getString(R.string.diabolo_less_ten))
            }
        }


    }

    /**
     * Category 2 is shown as the exchange/back action and category 3 as the transport response
     * pickup. The button stays enabled only while the matching pickup is not yet done. When
     * deliveryInfo or its category is null, the button is left as it was.
     */
    fun updateOtherOperate() {
        val mDeliveryCategory = deliveryInfo?.delivery_category ?: return
        if (mDeliveryCategory == 2) {
            otherOperate.text = getString(R.string.changeBack)
            otherOperate.visibility = View.VISIBLE
            otherOperate.isEnabled = deliveryInfo?.exchange_enabled == false
        } else if (mDeliveryCategory == 3) {
            otherOperate.text = getString(R.string.transportResponsePickup)
            otherOperate.visibility = View.VISIBLE
            otherOperate.isEnabled = deliveryInfo?.receipt_pickup_enabled == false;
        } else {
            otherOperate.visibility = View.GONE
        }
    }

    /**
     * The flag is set before the radio is checked, so the change listener sees credit_payment_flag
     * true and does not reopen FlashPay. All other channels are then locked.
     */
    fun applyCreditPayment() {
        deliveryInfo?.credit_payment_flag = true;
        flashQrReceipts.isChecked = true
        flashQrReceipts.isEnabled = false;
        qrReceipts.isEnabled = false;
        airPayReceipts.isEnabled = false;
        flashQrReceipts.visibility = View.VISIBLE;
        cashReceipts.isEnabled = false;
        payState.visibility = View.VISIBLE;
    }

    /**
     * Same locking order as applyCreditPayment, but for the QR channel. It calls judgeEnable
     * itself afterwards.
     */
    fun applyQrCodePayment() {
        deliveryInfo?.qr_code_payment_flag = true
        qrReceipts.isChecked = true
        qrReceipts.isEnabled = false
        airPayReceipts.isEnabled = false
        flashQrReceipts.isEnabled = false
        qrReceipts.visibility = View.VISIBLE
        cashReceipts.isEnabled = false
        payState.visibility = View.VISIBLE
        judgeEnable()
    }


    /**
     * Disables confirm straight away to block double submission. The finally block's judgeEnable
     * re-enables it only if the state still allows it. isChange is true only on the retry from
     * showSignConfirmDialog.
     */
    fun deliveryConfirm(singerId: Int, singerNo: String, isChange: Boolean = false) {
        tv_confrim.isEnabled = false;
        val progressDialog = LoadingDialog(_mActivity)
        progressDialog.show()
        val pno = tab_orderId.tvMiddle.text.toString()
        if (pno.isNullOrEmpty()) {
            return
        }
        lifecycleScope.launchWhenCreated {
            try {
                // Maps the checked channel to a pay_way code: QR 2, AirPay 4, FlashPay 3. Cash, or
                // no selection (-1), falls to 1.
                val pay_way = when (receiptType.checkedRadioButtonId) {

                    qrReceipts.id -> {
                        2
                    }
                    airPayReceipts.id -> {
                        4
                    }
                    flashQrReceipts.id -> {
                        3
                    }

                    else ->
                        1

                }

                // Stored locations are attached only when location is enabled. Otherwise the
                // coordinate fields go out as empty strings and the types as null.
                val location = if (systemLocationEnable == true) {
                    PrefsUtils.getAnyObject(
                        "system_location",
                        SystemLocation::class.java
                    )
                } else null
                val gpsLocation = if (systemLocationEnable == true) {
                    PrefsUtils.getAnyObject(
                        "gps_location",
                        SystemLocation::class.java
                    )
                } else null


                // The service is rebuilt on every confirm, so the base URL comes from fetchCallUrl
                // at the time of each request.
                val deliverTaskService = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(DeliverTaskService::class.java)

                val base = deliverTaskService.deliveryConfirm(
                    pno, DeliveryConfirmRequestBody(
                        singerId,
                        singerNo,
                        signerIdCard,
                        signerPhone,
                        pay_way,
                        isChange,
                        payment_flag = paymentFlag,
                        image_keys = inputData?.image_keys,
                        input_reason_category = inputData?.input_reason_category,
                        vote_dial_number_confirm = voteConfirmed,
                        illegal_bar_code = inputData?.illegal_bar_code,
                        send_msg_flag = false,
                        system_lat = location?.system_lat ?: "",
                        system_lng = location?.system_lng ?: "",

                        system_location_at = location?.system_location_at
                            ?: "",
                        system_location_type = location?.system_location_type,

                        gps_lat = gpsLocation?.system_lat ?: "",
                        gps_lng = gpsLocation?.system_lng ?: "",
                        gps_location_at = gpsLocation?.system_location_at
                            ?: "",
                        gps_location_type = gpsLocation?.system_location_type,

                        ), paymentFlag
                ).awaitFlashResponse(false, true)

                // Only a non-null response reaches the success path, which reports, resets and
                // asks for the award.
                base?.let {
                    Analytics.report(
                        "success_delivery_big", Bundle().apply {
                            // Normally "start_time" holds the formatted time. If formatting
                            // throws, the bundle carries the raw milliseconds under
                            // "start_time_origin" instead.
                            try {
                                putString(
                                    "start_time",
                                    stampToDate(System.currentTimeMillis())
                                )
                            } catch (ex: Exception) {
                                putString(
                                    "start_time_origin",
                                    "${System.currentTimeMillis()}"
                                )// 使用兜底方案处理
                            }

                        }
                    )
                    Toast.makeText(requireActivity(), R.string.success_delivery, Toast.LENGTH_LONG)
                        .show()
                    tab_orderId.tvMiddle.text = ""
                    fl_sign_image.visibility = View.GONE
                    llChoosePay.visibility = View.GONE
                    payState.visibility = View.GONE
                    llPay.visibility = View.GONE
                    // 复位所有的操作数据
                    this@DeliveredFragment.singerId = -1;
                    signerIdCard = null;
                    signerPhone = null;
                    paymentFlag = null;
                    inputData = null;
                    otherOperate.visibility = View.GONE
                    otherImage.setImageURI(null as android.net.Uri?)
                    editText.setText("")
                    // Clears the highlighted tag so the UI matches singerId = -1.
                    choose_signer.adapter?.setSelectedList(emptySet<Int>())
                    deliveryInfo = null;
                    dialChecked = false;
                    voteConfirmed = false;
                    selImageList.clear()
                    // The award request takes the loading dialog and dismisses it in its own
                    // finally block.
                    getDeliveryAward(pno, progressDialog)
                }


            } catch (ex: FlashErrorResponse) {


                val errorResponse = ex.errorResponse
                when (errorResponse.code) {
                    // Code 100112 triggers a re-login.
                    100112 -> Login.instance.reLogin()
                    102605 -> {

                        // Code 102605 asks the courier to confirm the signer. Accepting resends
                        // the request with isChange = true.
                        showSignConfirmDialog(message = errorResponse.message, name = singerNo)
                    }
                    else ->
                        Toast.makeText(
                            requireActivity(),
                            errorResponse.message,
                            Toast.LENGTH_LONG
                        )
                            .show()

                }


            } finally {
                // After success, singerId is -1, so this leaves confirm disabled. After a failure,
                // it re-enables confirm if the inputs are still complete.
                judgeEnable()
                progressDialog.dismiss()

            }


        }

    }

    /**
     * The AirPay radio is unchecked and cleared first, so it only stays selected once
     * applyAirPayReceipt locks it after payment. clearCheck fires the change listener with -1,
     * which only runs judgeEnable.
     */
    private fun toAirPayCodeMoney() {
        airPayReceipts.isChecked = false
        receiptType.clearCheck()
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                val deliverTaskService = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(DeliverTaskService::class.java)
                // Only a response with code 1 and data opens AirPayFragment. Its result under
                // request 12 is handled in onFragmentResult.
                deliverTaskService.getAirPayInfo(deliveryInfo!!.recent_pno)
                    .awaitFlashResponse(true, true)
                    ?.takeIf { it.code == 1 }
                    ?.data?.let { airPayInfo ->
                        val fragment = AirPayFragment()
                        val bundle = Bundle()
                        airPayInfo.pno = deliveryInfo!!.recent_pno
                        bundle.putSerializable("qrcod", airPayInfo)
                        bundle.putInt("codAmount", deliveryInfo!!.cod_amount)
                        fragment.arguments = bundle
                        startForResult(fragment, 12)
                    }
            } catch (ex: FlashErrorResponse) {
                // Error 102603 locks the QR channel and 102643 locks AirPay. The server message is
                // shown in every error case.
                if (ex.errorResponse.code == 102603) {
                    applyQrCodePayment()
                } else if (ex.errorResponse.code == 102643) {
                    applyAirPayReceipt()
                }
                Toast.makeText(requireActivity(), ex.errorResponse.message, Toast.LENGTH_LONG).show()
            } finally {
                loadingDialog.dismiss()
            }
        }
    }

    /**
     * No network call here. FlashPayFragment gets the parcel number and COD amount, and its result
     * under request 31 applies credit payment.
     */
    private fun toFlashPayCodeMoney() {
        flashQrReceipts.isChecked = false
        receiptType.clearCheck()
        val fragment = FlashPayFragment()
        fragment.mPno = deliveryInfo?.recent_pno
        fragment.mCodAmount = deliveryInfo?.cod_amount
        startForResult(fragment, 31)
    }

    /**
     * The loading dialog is dismissed once the response returns. The exchange data opens
     * BackPickupFragment under request 132, and a "pickSuccess" result sets exchange_enabled.
     */
    private fun toGetExchangeInfo() {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            val taskService = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TaskService::class.java)
            val response = taskService.getExchangeInfo(deliveryInfo!!.recent_pno).awaitFlashResponse()
            loadingDialog.dismiss()
            response?.data?.let { exchangeData ->
                exchangeData.delivery_pno = deliveryInfo!!.recent_pno
                val fragment = BackPickupFragment()
                val bundle = Bundle()
                bundle.putSerializable("exchangeData", exchangeData)
                fragment.arguments = bundle
                startForResult(fragment, 132)
            }
        }
    }

    /**
     * Same flow as toGetResponseInfo's sibling toGetExchangeInfo, but for transport response
     * pickup. It uses the companion code that onFragmentResult matches to set
     * receipt_pickup_enabled.
     */
    private fun toGetResponseInfo() {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            val taskService = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TaskService::class.java)
            val response = taskService.getTransportResponseInfo(deliveryInfo!!.recent_pno).awaitFlashResponse()
            loadingDialog.dismiss()
            response?.data?.let { transferData ->
                transferData.delivery_pno = deliveryInfo!!.recent_pno
                val fragment = TransportResponsePickupFragment()
                val bundle = Bundle()
                bundle.putSerializable("exchangeData", transferData)
                fragment.arguments = bundle
                startForResult(fragment, getTO_PICKUP_CODE())
            }
        }
    }

    /**
     * Configures the shared ImagePicker singleton: camera shown, no cropping, one image, 200x200
     * output. toTakePhoto later overwrites the select limit on the same instance.
     */
    private fun initImagePicker() {
        val imagePicker = ImagePicker.getInstance()
        imagePicker.setImageLoader(GlideImageLoader())
        imagePicker.setShowCamera(true)
        imagePicker.setCrop(false)
        imagePicker.setSelectLimit(1)
        imagePicker.setOutPutX(200)
        imagePicker.setOutPutY(200)
    }

    private fun initListener() {
        // The photo prompt hides its cancel view and has only a confirm button. Confirming
        // requests the camera through the permission check.
        otherImage.setOnClickListener {
            toStopScan()
            val hintDialog = HintDialog(_mActivity)
            hintDialog.setMessage(getString(R.string.abandon_take_photo_customer_privacy))
            hintDialog.hintView.findViewById<TextView>(UpdateR.id.hint_message)
                .setTextColor(resources.getColor(UpdateR.color.color_fe00))
            hintDialog.hintCancelView()
            hintDialog.setButtonMessage(getString(UpdateR.string.confirm), "")
            hintDialog.setListener(object : HintDialog.ButtonClickListener {
                override fun leftClick() {
                    this@DeliveredFragment.toTakePhotoWithPermissionCheck(-1)
                }

                override fun rightClick() {

                }
            })
            hintDialog.show()
        }
        // This watcher runs judgeEnable before the text changes. The watcher added at the end of
        // initListener runs it after, when the new text is in place.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                judgeEnable()
            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // Confirm taps are delegated to DeliveryConfirmClickListener, which holds this fragment.
        tv_confrim.setOnClickListener(DeliveryConfirmClickListener(this))
        // Picking a channel whose payment is not done yet starts that payment flow instead of
        // keeping the check. For example, tapping QR with qr_code_payment_flag false runs
        // toQrReceiptCodeMoney, which unchecks it. Once the payment result sets the flag and
        // checks QR, this listener falls through to judgeEnable.
        receiptType.setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener { _, checkedId ->
            if (deliveryInfo?.qr_code_payment_flag != true && checkedId == qrReceipts.id) {
                toQrReceiptCodeMoney()
                judgeEnable()
                return@OnCheckedChangeListener
            }
            if (deliveryInfo?.qr_code_payment_air_pay_flag != true && checkedId == airPayReceipts.id) {
                toAirPayCodeMoney()
                judgeEnable()
                return@OnCheckedChangeListener
            }
            if (deliveryInfo?.credit_payment_flag != true && checkedId == flashQrReceipts.id) {
                toFlashPayCodeMoney()
            }
            judgeEnable()
        })
        // Signing requires a scanned parcel number. Scanning stops before the signature screen
        // opens through the permission check.
        to_sign.setOnClickListener {
            if (tab_orderId.tvMiddle.text.isNullOrEmpty()) {
                Toast.makeText(requireActivity(), R.string.scanOrderId, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            toStopScan()
            this@DeliveredFragment.toWriteNameWithPermissionCheck()
        }
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                judgeEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    /**
     * The radio is reset before validating, so a missing parcel number leaves nothing selected.
     */
    private fun toQrReceiptCodeMoney() {
        qrReceipts.isChecked = false
        receiptType.clearCheck()
        if (tab_orderId.tvMiddle.text.isNullOrEmpty()) {
            Toast.makeText(requireActivity(), R.string.scanOrderId, Toast.LENGTH_SHORT).show()
            return
        }
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                val pno = tab_orderId.tvMiddle.text.toString()
                val deliverTaskService = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(DeliverTaskService::class.java)
                // The query uses the upper-cased number, while the payment screen receives the
                // number as displayed. Request 11 here is a fragment result, kept apart from the
                // signature's activity request 11.
                deliverTaskService.getQrPayInfo(pno.toUpperCase())
                    .awaitFlashResponse(false, true)
                    ?.takeIf { it.code == 1 }
                    ?.let {
                        val fragment = CodePayFragment()
                        val bundle = Bundle()
                        val qrInfo = it.data
                        qrInfo.pno = pno
                        bundle.putSerializable("qrcod", qrInfo)
                        bundle.putInt("codAmount", deliveryInfo!!.cod_amount)
                        fragment.arguments = bundle
                        startForResult(fragment, 11)
                    }
            } catch (ex: FlashErrorResponse) {
                // Error 102603 locks the QR channel and 102643 locks AirPay.
                if (ex.errorResponse.code == 102603) {
                    applyQrCodePayment()
                } else if (ex.errorResponse.code == 102643) {
                    applyAirPayReceipt()
                }
                Toast.makeText(requireActivity(), ex.errorResponse.message, Toast.LENGTH_SHORT).show()
            } finally {
                loadingDialog.dismiss()
            }
        }
    }

    /**
     * The left button only closes the prompt. The right one dials dst_phone and starts listening
     * for call state changes.
     */
    fun dailePhone(msg: String) {

        val hintDialog = HintDialog(_mActivity)
        hintDialog.hintView.findViewById<TextView>(UpdateR.id.btn_left).setBackgroundResource(UpdateR.drawable.cancel_bg)
        hintDialog.hintView.findViewById<TextView>(UpdateR.id.btn_right).setBackgroundResource(UpdateR.drawable.confrim_bg)
        hintDialog.setMessage(msg)
        hintDialog.setButtonMessage(getString(UpdateR.string.cancel), getString(R.string.dial_number))
        hintDialog.setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {

            }

            override fun rightClick() {
                Analytics.report(
                    "dial_task",
                    null
                )
                val callString = getCallString(deliveryInfo!!.dst_phone)
                startCall(callString, _mActivity)
                Timber.i("[phone log] click delivery call ! [phone:$callString]")
                // Each dial assigns a new listener, and onDestroy unregisters whichever one is
                // stored last.
                mFlashPhoneStateListener = CallStateListener.setCallListener {}
                mTelephonyManager?.listen(
                    mFlashPhoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE
                )
            }


        })
        hintDialog.show()

    }


    /**
     * Returns false for every item.
     */
    override suspend fun reportCall(item: ContactItem): Boolean {
        return false
    }

    /**
     * Null when no parcel is loaded.
     */
    override fun getCurrentPno(): String? {
        return deliveryInfo?.recent_pno
    }

    override fun getPositionCategory(): ContactPositionCategory {
        return ContactPositionCategory.POSITION_COURIER
    }

    override fun getChannel() = 1

    // Calls the server has for the parcel.
    private suspend fun loadServerCallHistory(pno: String) = fetchServerCallHistory(this, pno)


    /**
     * toPickupCode (404) is shared by every instance. It is used both to start the transport
     * response pickup and to match its result.
     */
    companion object {

        private var toPickupCode = 404

        fun getTO_PICKUP_CODE(): Int {

            return toPickupCode

        }


    }


    /**
     * Steps run in this order: location flag, telephony service, listeners, then a coroutine. The
     * coroutine fills signerList from configuration before creating the adapter over it. Location
     * tracking starts outside the coroutine, and onDestroy stops it under the same flag.
     */
    override fun onViewPrepared(
        view: View?,
        savedInstanceState: Bundle?
    ) {
        super.onViewPrepared(view, savedInstanceState)

        systemLocationEnable = UserDataServiceFileImpl.getInstance().userInfo?.system_location_enabled
            ?: false

        mTelephonyManager = _mActivity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        initListener()
        lifecycleScope.launchWhenCreated {
            ConfigurationReader.instance().getConfigItemListFromJson("signer_category")?.let {
                signerList.addAll(it)
            }
            initImagePicker()
            choose_signer.adapter = object : TagAdapter<ConfigItem>(signerList) {
                override fun getView(parent: FlowLayout, position: Int, t: ConfigItem): View {
                    return (View.inflate(
                        context,
                        R.layout.item_signer,
                        null
                    ) as TextView).apply { text = t.text }
                }
            }
            choose_signer.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
                override fun onTagClick(view: View, position: Int, parent: FlowLayout) {
                    // Tapping the selected category again clears it. For example, tapping id 3
                    // with singerId -1 gives 3, and tapping it again gives -1.
                    singerId =
                        if (signerList[position].id.toInt() == singerId) -1 else signerList[position].id.toInt()
                    input_name.visibility = View.VISIBLE;
                    judgeEnable()
                }
            })


            // Category 2 opens exchange pickup. Any other category, including null, opens
            // transport response pickup.
            otherOperate.setOnClickListener {
                deliveryInfo?.let {
                    if (it.delivery_category != null && it.delivery_category == 2) {
                        toGetExchangeInfo()
                    } else {
                        toGetResponseInfo()
                    }

                }
            }


        }

        if (systemLocationEnable == true) {
            SystemLocationTracker.startSystemLocation()
        }


    }


    // 0: 有不少于6秒的通话；1: 有通话但不足6秒；2: 有不少于10秒的振铃；3: 有振铃；-1: 无记录
    fun doHistorystate(
        localCallHistory: List<ContactItem>,
        serverCallHistory: List<ContactItem>,
        systemCallHistory: List<ContactItem>
    ): Int {
        // With no parcel loaded, the result is -1 and no history is examined.
        deliveryInfo ?: return -1;
        // Entries from all three sources count equally, and only calls that started after
        // created_at count. The checks run from code 0 down to 3, so the first match wins. For
        // example, a 4-second call with 12 seconds of ringing gives 1, not 2.
        val dats = listOf(localCallHistory, serverCallHistory, systemCallHistory)
        return when {
            dats.any { data ->
                data.any { item ->
                    item.duration >= 6 && item.start_time > deliveryInfo!!.created_at!!
                }
            } -> 0
            dats.any { data ->
                data.any { item ->
                    item.duration > 0 && item.start_time > deliveryInfo!!.created_at!!
                }
            } -> 1
            dats.any { data ->
                data.any { item ->
                    item.diabolo_duration >= 10 && item.start_time > deliveryInfo!!.created_at!!
                }
            } -> 2
            dats.any { data ->
                data.any { item ->
                    item.diabolo_duration > 0 && item.start_time > deliveryInfo!!.created_at!!
                }
            } ->
                3
            else -> -1
        }

    }

    /**
     * Returns true for a call of at least 6 seconds after created_at, or for three-day continuous
     * contact. When created_at is null, the start of today divided by 1000 is used instead. Local
     * records are read on the Default dispatcher. Server history is fetched only if local records
     * do not already decide the answer.
     */
    suspend fun getDeliveryPhoneContact(pno: String): Boolean {

        val loadLocalCallHistory = withContext(Dispatchers.Default) { queryDeliveryPhoneContact(pno) }
        if (loadLocalCallHistory.any {
                it.duration >= 6 && it.start_time > (deliveryInfo?.created_at?.toLong()
                    ?: DateTimeUtils.getTodayMilles() / 1000)
            }) {
            return true
        }
        if (ContactsListCounter(loadLocalCallHistory).hasThreeDayContinuousContact()) {
            return true
        }
        val loadServerCallHistory = getServerCallHistory(pno)
        if (loadServerCallHistory.any {
                it.duration >= 6 && it.start_time > (deliveryInfo?.created_at?.toLong()
                    ?: DateTimeUtils.getTodayMilles() / 1000)
            }) {
            return true
        }
        return ContactsListCounter(loadServerCallHistory).hasThreeDayContinuousContact()
    }


    /**
     * Open so subclasses can replace the server source. The load runs on the Default dispatcher.
     */
    open suspend fun getServerCallHistory(pno: String): List<ContactItem> {
        val loadServerCallHistory =
            withContext(Dispatchers.Default) { loadServerCallHistory(pno) }
        return loadServerCallHistory

    }

    /**
     * System call-log entries whose start_time equals any local or server record's are dropped, so
     * the same call is not counted twice. If all three lists are empty the result is -1. Otherwise
     * doHistorystate ranks them.
     */
    suspend fun getDeliveryPhoneContactDetail(pno: String, phone: String): Int {
        val loadLocalCallHistory = withContext(Dispatchers.Default) { queryDeliveryPhoneContactDetail(pno) }
        val loadServerCallHistory = getServerCallHistory(pno)
        //通过系统获取通话记录
        val all = queryCallLog(_mActivity, phone)
        val distinctListBySystemCall = all.filter { callRecord ->
            loadLocalCallHistory.none { record2 ->
                record2.start_time == callRecord.start_time
            } && loadServerCallHistory.none { callRecord2 ->
                callRecord2.start_time == callRecord.start_time
            }
        }
        if (loadLocalCallHistory.isNullOrEmpty() && loadServerCallHistory.isNullOrEmpty() && distinctListBySystemCall.isEmpty()) {
            return -1
        }

        return doHistorystate(
            loadLocalCallHistory,
            loadServerCallHistory,
            distinctListBySystemCall
        )

    }


    // 只取系统通话记录中与该号码最近的一条
    @SuppressLint("MissingPermission")
    private fun queryCallLog(context: Context, phone: String): List<ContactItem> {
        // Holds at most one entry, since only the first cursor row is read.
        val callLog = ArrayList<ContactItem>()
        var projection = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE
        )
        // LAST_MODIFIED exists only from API 24 (N), so older devices use the five-column
        // projection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            projection = arrayOf(
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.LAST_MODIFIED
            )
        }
        // Matches the number exactly. Sorting by DATE DESC makes the first row the most recent
        // call.
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            projection,
            "${CallLog.Calls.NUMBER} = ?",
            arrayOf(phone),
            "${CallLog.Calls.DATE} DESC"
        )?.use { cursor ->
            if (cursor.moveToNext()) {
                cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID))
                val duration =
                    cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION))
                val type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE))
                val date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE))
                // Before N, the current time stands in for the last-modified time.
                val lastModified = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cursor.getLong(cursor.getColumnIndex(CallLog.Calls.LAST_MODIFIED))
                } else {
                    System.currentTimeMillis()
                }
                // Both timestamps are divided by 1000, turning the call log's milliseconds into
                // seconds.
                callLog.add(
                    ContactItem(
                        phone,
                        date / 1000,
                        lastModified / 1000,
                        duration,
                        10L,
                        type,
                        0L
                    )
                )
            }
        }
        return callLog
    }

    /**
     * Confirm needs all of the following: a signer category, an ID card or phone, a parcel number
     * and non-blank text. Category 2 or 3 parcels also need their pickup done. If the parcel has
     * COD enabled and the user has QR payment opened, a channel must be chosen. For example, a
     * category 2 parcel with exchange_enabled false stays disabled until request 132 returns
     * pickSuccess.
     */
    fun judgeEnable() {
        tv_confrim.isEnabled = singerId != -1
                && !(signerIdCard.isNullOrEmpty() && signerPhone.isNullOrEmpty())
                && !tab_orderId.tvMiddle.text.isNullOrEmpty()
                && editText.text.toString().trim().isNotEmpty()
                && (deliveryInfo?.delivery_category != 3 && deliveryInfo?.delivery_category != 2
                || deliveryInfo?.delivery_category == 2 && deliveryInfo?.exchange_enabled == true
                || (deliveryInfo?.delivery_category == 3 && deliveryInfo?.receipt_pickup_enabled == true))
                && !(deliveryInfo?.cod_enabled == true && receiptType.checkedRadioButtonId == -1 && UserDataServiceFileImpl.getInstance().userInfo?.opened_qr_code_payment == true)

        // The other-operation button mirrors this: it is enabled only while a category 2 or 3
        // pickup is still pending, and disabled when no parcel is loaded.
        otherOperate.isEnabled = deliveryInfo?.let {
            it.delivery_category == 2 && it.exchange_enabled == false ||
                    it.delivery_category == 3 && it.receipt_pickup_enabled == false
        }
                ?: false
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 11 with WriteActivity.RESULT_CODE means a signature was written. The upload
        // target is requested under the same "<pno>signer.jpg" name that toWriteName gave the
        // file.
        if (requestCode == 11 && resultCode == WriteActivity.RESULT_CODE) {
            val progressDialog = requireActivity().indeterminateProgressDialog(
                resources.getString(R.string.hint_signer_loading),
                null,
                null
            )
            progressDialog.setCanceledOnTouchOutside(false)
            lifecycleScope.launchWhenCreated {
                try {
                    val deliverTaskService = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(DeliverTaskService::class.java)
                    val pno = tab_orderId.tvMiddle.text.toString()

                    val upload =
                        deliverTaskService.signerUploadPrefer("${pno.trim()}signer.jpg", "deliveryConfirm")
                            .awaitFlashResponse(false, true, true)
                    upload?.let { data ->
                        data.data?.let { uploadImage(it, null, progressDialog) }
                    }
                } catch (ex: FlashErrorResponse) {
                    Toast.makeText(requireActivity(), R.string.hintSignerFail, Toast.LENGTH_SHORT)
                        .show()
                } catch (ex: IOException) {
                    Toast.makeText(requireActivity(), R.string.hintSignerFail, Toast.LENGTH_SHORT)
                        .show()
                } catch (ex: Exception) {
                    Toast.makeText(
                        requireActivity(),
                        ex.toString(),
                        Toast.LENGTH_LONG
                    ).show()
                    Toast.makeText(
                        requireActivity(),
                        Log.getStackTraceString(ex),
                        Toast.LENGTH_LONG
                    ).show()
                } finally {
                    progressDialog.dismiss()
                }

            }
        }

        // Request 100 carries the picked items. Only the first image's file name is passed on for
        // upload.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == 100) {
            images =
                data.getSerializableExtra("extra_result_items") as ArrayList<ImageItem>
            images?.let {
                it[0]?.let {
                    val name = it.path.substringAfterLast("/")
                    val progressDialog = requireActivity().indeterminateProgressDialog(
                        resources.getString(R.string.image_uploading),
                        null,
                        null
                    )
                    lifecycleScope.launchWhenCreated {
                        uploadFirstImage(name, progressDialog, this@DeliveredFragment)
                    }
                }
            }

        }
        // Request 101 returns the edited selection, which replaces selImageList.
        if (resultCode == ImagePicker.RESULT_CODE_BACK && data != null && requestCode == 101) {
            images =
                data.getSerializableExtra("extra_image_items") as ArrayList<ImageItem>
            selImageList.clear()
            selImageList.addAll(images!!)

        }

        // Runs after every result, whichever branch matched.
        judgeEnable()


    }


    /**
     * Unregisters the last call listener with LISTEN_NONE and drops its finish callback. Location
     * tracking stops only if it was started.
     */
    override fun onDestroy() {
        super.onDestroy()
        mFlashPhoneStateListener?.apply {
            mTelephonyManager?.listen(
                this,
                PhoneStateListener.LISTEN_NONE
            )
            mCallFinishListener = null
        }
        if (systemLocationEnable == true) {
            SystemLocationTracker.stopSystemLocation()
        }

    }


    /**
     * For payment requests 11, 12 and 31, non-null data is enough to lock the channel; resultCode
     * is not checked. The pickup requests also need RESULT_OK and "pickSuccess" set to true.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == 11 && data != null) {
            applyQrCodePayment()
        } else if (requestCode == 12 && data != null) {
            applyAirPayReceipt()
        } else if (requestCode == 31 && data != null) {

            applyCreditPayment()

        }
        if (requestCode == 132 && (Activity.RESULT_OK == resultCode) && data != null && data.getBoolean(
                "pickSuccess"
            )
        ) {
            deliveryInfo?.exchange_enabled = true;
            judgeEnable()
        }
        if (requestCode == toPickupCode && (Activity.RESULT_OK == resultCode) && data != null && data.getBoolean(
                "pickSuccess"
            )
        ) {
            deliveryInfo?.receipt_pickup_enabled = true;
            judgeEnable()
        }

    }

    /**
     * Every scan or manual input goes through toQueryInfo.
     */
    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        toQueryInfo(pno = result, isFromScanner = isFromScanner, inputData = inputData);

    }

    /**
     * The loading dialog cannot be cancelled and is handed to queryDeliveryInfo.
     */
    protected fun toQueryInfo(
        pno: String,
        isFromScanner: Boolean = true,
        inputData: InputData?
    ) {

        val progressDialog = LoadingDialog(_mActivity)
        progressDialog.setCancelable(false)
        progressDialog.show();
        isShowing = true
        lifecycleScope.launchWhenCreated {
            queryDeliveryInfo(pno, isFromScanner, inputData, progressDialog)
        }
    }


    /**
     * The requestCode argument is not used; the picker always starts under request 100, which
     * onActivityResult matches. The limit shrinks by the number of images already selected.
     */
    override fun toTakePhoto(requestCode: Int) {
        val imagePicker = ImagePicker.getInstance()
        imagePicker.setSelectLimit(selectLimit - selImageList.size)
        val intent = Intent(context, ImageGridActivity::class.java)
        intent.putExtra("TAKE", true)
        startActivityForResult(intent, 100)
    }

    /**
     * The signature file path joins SignerFragment.singer_path, the trimmed parcel number and
     * "signer.jpg". The result comes back as activity request 11.
     */
    override fun toWriteName() {
        val intent = Intent(context, WriteActivity::class.java)
        intent.putExtra(
            "fileName",
            SignerFragment.singer_path + tab_orderId.tvMiddle.text.toString().trim() + "signer.jpg"
        )
        startActivityForResult(intent, 11)
    }

    /**
     * Sets the AirPay flag before checking the radio, so the change listener does not restart the
     * AirPay flow. The other channels are locked.
     */
    fun applyAirPayReceipt() {
        deliveryInfo?.qr_code_payment_air_pay_flag = true;
        airPayReceipts.isChecked = true
        airPayReceipts.isEnabled = false;
        airPayReceipts.visibility = View.VISIBLE;
        qrReceipts.isEnabled = false;
        flashQrReceipts.isEnabled = false;
        cashReceipts.isEnabled = false;
        payState.visibility = View.VISIBLE;
    }



    /**
     * The award is shown only if bool_display is true, reward_amount is above 0, and bool_show and
     * bool_reward are both "1". The loading dialog from deliveryConfirm is always dismissed in
     * finally.
     */
    private fun getDeliveryAward(pno: String, loadingDialog: LoadingDialog) {
        lifecycleScope.launchWhenCreated {
            try {
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(DeliveryAwardApi::class.java)
                    .getDeliveryAwardInfo(pno).awaitFlashResponse(false, false, true)?.let {
                        it.data?.let {
                            if (it.bool_display && it.reward_amount > 0 && it.bool_show == "1" && it.bool_reward == "1") {
                                showAwardDialog(it.reward_amount)
                            }
                        }
                    }
            } catch (ex: IOException) {
                // 奖励信息获取失败时不做提示
            } finally {
                loadingDialog.dismiss()
            }

        }

    }


    /**
     * Accepting resends the confirm with the current singerId, the given signer name and isChange
     * = true. The right button does nothing.
     */
    private fun showSignConfirmDialog(message: String, name: String) {

        val hintDialog = HintDialog(_mActivity)
        hintDialog.setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {
                deliveryConfirm(singerId, name, true)
            }

            override fun rightClick() {

            }


        })
        hintDialog.setMessage(message)
        hintDialog.show()
    }


    /**
     * Uses the application's top activity rather than this fragment's activity, and skips it if
     * that activity is finishing.
     */
    private fun showAwardDialog(amount: Int) {
        val topActivity = ExpressApplication.instance().mTopActivity
        topActivity?.apply {
            if (!isFinishing)
                AwardDialog(this, "${ParcelTextFormatter.getMoneyTextOne(amount)}").apply {
                    setOwnerActivity(topActivity)
                }
        }

    }


    /**
     * The first sentence is wrapped in red via HTML. The cancel view is hidden, so confirm is the
     * only exit, and it runs the action.
     */
    fun customerClaimDialog(action: () -> Unit) {

        val hintDialog = HintDialog(_mActivity)
        hintDialog.hintView.findViewById<TextView>(UpdateR.id.hint_message).text =
            Html.fromHtml("<font color='red'>" + hintDialog.context.getString(R.string.please_tell_customer_parcel_has_been_broken) + "</font>," + hintDialog.context.getString(
                R.string.please_transfer_account_in_24
            ))
        hintDialog.hintView.findViewById<TextView>(UpdateR.id._title).visibility = View.VISIBLE
        hintDialog.hintView.findViewById<TextView>(UpdateR.id._title)
            .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.waring, 0, 0);
        hintDialog.setButtonMessage(getString(UpdateR.string.confirm), "")
        hintDialog.hintCancelView();
        hintDialog.setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {
                action()
            }

            override fun rightClick() {

            }


        })
        hintDialog.show()


    }


    /**
     * Vote-to-confirm sets both dialChecked and voteConfirmed. The other button dials again and
     * registers a call-state listener, as dailePhone does.
     */
    private fun hintDailePhone(title: String) {

        val hintDialog = HintDialog(_mActivity)
        hintDialog.hintView.findViewById<TextView>(UpdateR.id.btn_left).setBackgroundResource(UpdateR.drawable.cancel_bg)
        hintDialog.hintView.findViewById<TextView>(UpdateR.id.btn_right).setBackgroundResource(UpdateR.drawable.confrim_bg)
        hintDialog.setMessage(title)
        hintDialog.setButtonMessage(getString(R.string.vote_to_confirm), getString(R.string.dial_again))
        hintDialog.setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {
                dialChecked = true;
                voteConfirmed = true
            }

            override fun rightClick() {
                Analytics.report(
                    "dial_task",
                    null
                )
                val callString = getCallString(deliveryInfo!!.dst_phone)
                startCall(callString, _mActivity)
                Timber.i("[phone log] click delivery call ! [phone:$callString]")
                mFlashPhoneStateListener = CallStateListener.setCallListener {}
                mTelephonyManager?.listen(
                    mFlashPhoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE
                )
            }


        })
        hintDialog.show()


    }


    /**
     * The first lambda passed to doAsync is its exception handler, so the dialog is dismissed if
     * the upload task throws.
     */
    fun uploadImage(
        data: ImagePreData,
        imageItem: ImageItem? = null,
        dialog: Dialog
    ) {
        doAsync({ dialog.dismiss() }, UploadImageAction(this, data, imageItem, dialog))
    }


}
