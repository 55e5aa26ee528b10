/*
 * Collects a customer's identity credential. The user picks ID card or passport with the radio
 * group, then either takes photos through the camera activities or types the document number. Each
 * photo comes back through onActivityResult as an AuthenticationImageItem. On submit, judgeSubmit
 * uploads the pending images one at a time: it fetches upload data from the server, pushes the
 * file with uploadImage and stores the object key, then re-enters itself until none is left, and
 * finally submitAuthentication posts the keys. isCanInput, read from arguments, chooses between
 * the customer-authentication and approve endpoints. checkSubmitEnable re-runs after every state
 * change to gate the submit button.
 */
package com.velmebex.express.authentication

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.velmebex.express.upload.OssUploader
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.core.BaseURL
import com.velmebex.express.courier.R
import com.velmebex.express.permission.PermissionFragment
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.web.WebViewFragment
import com.velmebex.widget.dialog.LoadingDialog
import com.wildma.idcardcamera.camera.CameraActivity
import com.wildma.idcardcamera.camera.FullCameraActivity

import com.velmebex.view.click.clickWithTrigger

import java.io.IOException
import java.io.Serializable

import kotlinx.android.synthetic.main.fragment_authentication_id_card.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AuthenticationIdCardFragment : PermissionFragment() {

    /**
     * Built by the click handlers just before toTakePhotoWithPermissionCheck and launched later by
     * toTakePhoto, so it must be assigned before the permission check runs.
     */
    private var mIntent: Intent? = null
    /**
     * Copied from the fragment arguments in onViewPrepared and sent unchanged in
     * AuthenticationBody or ApproveBody.
     */
    private var customerType: Int = 0
    private var customerId: String? = null
    private var mobile: String = ""

    /**
     * Each item stays null until the camera returns a path. Its objectKey is empty until uploaded,
     * which is how judgeSubmit tells pending images from done ones.
     */
    private var idCardFront: AuthenticationImageItem? = null
    private var idCardReverseSide: AuthenticationImageItem? = null

    private var passportFront: AuthenticationImageItem? = null
    private var passportReverseSide: AuthenticationImageItem? = null
    /**
     * True means photo mode and false means typed-number mode for that credential.
     * changePhotoNumber toggles it, and it starts in photo mode.
     */
    private var isPassportPhoto = true
    private var isIdCardPhoto = true
    /**
     * Set to false only when the arguments pass IS_CAN_INPUT as false. Then the agreement and
     * number entry are hidden, the gate ignores the agreement, and the approve endpoints are used.
     */
    private var isCanInput = true

    companion object {

        const val CUSTOMER_INFO = "customerInfo"
        /**
         * The four request codes are distinct so onActivityResult can tell which image slot a
         * returned photo fills.
         */
        const val REQUEST_ID_CARD_FRONT_CODE = 0x12D
        const val REQUEST_ID_CARD_REVERSE_CODE = 0x12E
        const val REQUEST_PASSPORT_FRONT_CODE = 0x12F
        const val REQUEST_PASSPORT_VISA_CODE = 0x130

        const val IS_CAN_INPUT = "is_can_input"
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_authentication_id_card
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // A missing argument falls back to 0, so errorHint is shown only for an approveState of
        // exactly 3.
        errorHint.visibility = if (arguments?.getInt("approveState") ?: 0 == 3) View.VISIBLE else View.GONE
        customerType = arguments?.getInt("customerType") ?: 0
        customerId = arguments?.getString("customerId")
        mobile = arguments?.getString("mobile") ?: ""
        // The default is true, so only an explicit false switches the screen to photo-only mode
        // and hides the credential views and the mode toggle.
        if (arguments?.getBoolean(IS_CAN_INPUT, true) == false) {
            _agreement_group.visibility = View.GONE
            idCardView.visibility = View.GONE
            passportView.visibility = View.GONE
            isCanInput = false
            changePhotoNumber.visibility = View.GONE
        }
        initListener()
        // Run once at start so the button begins disabled until a radio choice and its inputs are
        // filled.
        checkSubmitEnable()
        // ORs the underline flag into the existing paint flags so the other flags are kept.
        changePhotoNumber.paint.flags = changePhotoNumber.paint.flags or Paint.UNDERLINE_TEXT_FLAG
    }

    /**
     * Rebinds the shared front and reverse widgets to the ID card items. The same views serve both
     * credentials; only the labels and bitmaps change.
     */
    private fun changeToIdCard() {
        frontText.text = getString(R.string.idCardFront)
        reverseSideText.text = getString(R.string.idCardReverseSide)
        frontImage.setImageBitmap(idCardFront?.fileName?.let { BitmapFactory.decodeFile(it) })
        reverseSideImage.setImageBitmap(idCardReverseSide?.fileName?.let { BitmapFactory.decodeFile(it) })

        reverseSideText.visibility = if (idCardReverseSide == null) View.VISIBLE else View.GONE

        // Photo mode shows the front image, with the placeholder text only while no front photo
        // exists. Number mode hides all photo widgets and shows hintCredential instead.
        if (isIdCardPhoto) {
            frontText.visibility = if (idCardFront == null) View.VISIBLE else View.GONE
            reverseSideText.visibility = View.GONE
            reverseSideImage.visibility = View.GONE
            frontImage.visibility = View.VISIBLE

            hintCredential.visibility = View.GONE
            idCardView.visibility = View.VISIBLE
        } else {
            frontText.visibility = View.GONE
            reverseSideText.visibility = View.GONE
            reverseSideImage.visibility = View.GONE
            frontImage.visibility = View.GONE

            hintCredential.visibility = View.VISIBLE

            idCardView.visibility = View.VISIBLE
        }

        checkSubmitEnable()
        changePhotoNumber.text = getString(if (isIdCardPhoto) R.string.inputIdCardNumber else R.string.uploadIdCardPhoto)

        // INVISIBLE rather than GONE keeps the passport view's layout space while the ID card view
        // is shown.
        passportView.visibility = View.INVISIBLE

        // In photo-only mode both credential views stay hidden, whatever the branches above set.
        if (!isCanInput) {
            idCardView.visibility = View.GONE
            passportView.visibility = View.GONE
        }
    }

    /**
     * Mirrors changeToIdCard for the passport: only the front photo is used, and the reverse
     * widgets are always hidden here.
     */
    private fun changeToPassport() {
        frontText.text = getString(R.string.frontPassport)
        reverseSideText.text = getString(R.string.passportVisa)
        frontImage.setImageBitmap(passportFront?.fileName?.let { BitmapFactory.decodeFile(it) })
        frontText.visibility = if (passportFront == null) View.VISIBLE else View.GONE

        if (isPassportPhoto) {
            frontImage.visibility = View.VISIBLE
            frontText.visibility = if (passportFront == null) View.VISIBLE else View.GONE

            hintCredential.visibility = View.GONE
            passportView.visibility = View.VISIBLE
        } else {
            frontImage.visibility = View.GONE
            frontText.visibility = View.GONE

            passportView.visibility = View.VISIBLE

            hintCredential.visibility = View.VISIBLE
        }

        checkSubmitEnable()
        changePhotoNumber.text = getString(if (isPassportPhoto) R.string.inputPassportNumber else R.string.uploadPassportPhoto)

        reverseSideImage.visibility = View.GONE
        reverseSideText.visibility = View.GONE

        idCardView.visibility = View.INVISIBLE

        if (!isCanInput) {
            idCardView.visibility = View.GONE
            passportView.visibility = View.GONE
        }
    }

    /**
     * The button is enabled only when the chosen credential has what its mode needs. Photo mode
     * needs a front image; number mode needs enough trimmed characters.
     */
    internal fun checkSubmitEnable() {
        confirmSubmit.apply {
            if (isCanInput) {
                // Example: with ID card checked in number mode, "  1234567890123 " trims to 13
                // characters and passes, provided agreementCheck is also checked. A passport
                // number needs at least 8 characters.
                isEnabled = (id_card.isChecked && ((idCardFront != null && isIdCardPhoto) || (!isIdCardPhoto && idCardNumberInput.text!!.trim().length >= 13))
                        || passport.isChecked && ((passportFront != null && isPassportPhoto) || (!isPassportPhoto && inputPassportNumber.text!!.trim().length >= 8)))
                        && agreementCheck.isChecked
            } else {
                // Photo-only mode: a front image is required, and the agreement is not checked.
                isEnabled = id_card.isChecked && idCardFront != null && isIdCardPhoto
                        || passport.isChecked && passportFront != null && isPassportPhoto

            }
        }
    }

    private fun initListener() {
        titleBar.back.setOnClickListener {
            _mActivity.onBackPressed()
        }
        // Switching credential rebinds the shared widgets to that credential's items, then
        // re-gates the button.
        radio_group.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.id_card -> changeToIdCard()
                R.id.passport -> changeToPassport()
            }
            checkSubmitEnable()
        }
        // take_type 1 is sent for the front and 2 for the reverse side. The ID card uses
        // CameraActivity with CLEAR_TOP, and the passport uses FullCameraActivity.
        frontText.clickWithTrigger {
            if (id_card.isChecked) {
                mIntent = Intent(activity, CameraActivity::class.java).apply {
                    putExtra("take_type", 1)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                toTakePhotoWithPermissionCheck(REQUEST_ID_CARD_FRONT_CODE)
            } else {
                mIntent = Intent(activity, FullCameraActivity::class.java).apply {
                    putExtra("take_type", 1)
                }
                toTakePhotoWithPermissionCheck(REQUEST_PASSPORT_FRONT_CODE)
            }
        }
        reverseSideText.clickWithTrigger {
            if (id_card.isChecked) {
                mIntent = Intent(activity, CameraActivity::class.java).apply {
                    putExtra("take_type", 2)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                toTakePhotoWithPermissionCheck(REQUEST_ID_CARD_REVERSE_CODE)
            } else {
                mIntent = Intent(activity, FullCameraActivity::class.java).apply {
                    putExtra("take_type", 2)
                }
                toTakePhotoWithPermissionCheck(REQUEST_PASSPORT_VISA_CODE)
            }
        }
        // Taps on the image are ignored while the placeholder text is visible. Retaking through
        // the image works only once a photo exists, since the text handles the first capture.
        frontImage.setOnClickListener {
            if (frontText.visibility == View.VISIBLE) {
                return@setOnClickListener
            }
            if (id_card.isChecked) {
                mIntent = Intent(activity, CameraActivity::class.java).apply {
                    putExtra("take_type", 1)
                }
                toTakePhotoWithPermissionCheck(REQUEST_ID_CARD_FRONT_CODE)
            } else {
                mIntent = Intent(activity, FullCameraActivity::class.java).apply {
                    putExtra("take_type", 1)
                }
                toTakePhotoWithPermissionCheck(REQUEST_PASSPORT_FRONT_CODE)
            }
        }
        reverseSideImage.setOnClickListener {
            if (reverseSideText.visibility == View.VISIBLE) {
                return@setOnClickListener
            }
            if (id_card.isChecked) {
                mIntent = Intent(activity, CameraActivity::class.java).apply {
                    putExtra("take_type", 2)
                }
                toTakePhotoWithPermissionCheck(REQUEST_ID_CARD_REVERSE_CODE)
            } else {
                mIntent = Intent(activity, FullCameraActivity::class.java).apply {
                    putExtra("take_type", 2)
                }
                toTakePhotoWithPermissionCheck(REQUEST_PASSPORT_VISA_CODE)
            }
        }
        // The dialog cannot be cancelled, which blocks further taps during the upload chain.
        // hideProgress dismisses it when the chain stops.
        confirmSubmit.setOnClickListener {
            val dialog = LoadingDialog(_mActivity)
            dialog.setCancelable(false)
            dialog.show()
            judgeSubmit(dialog)
        }

        // Toggles photo or number mode only for the credential currently selected, then redraws
        // it.
        changePhotoNumber.setOnClickListener {
            if (id_card.isChecked) {
                isIdCardPhoto = !isIdCardPhoto
                changeToIdCard()
            } else {
                isPassportPhoto = !isPassportPhoto
                changeToPassport()
            }
        }
        // Both watchers re-gate the button after every edit, so the length thresholds apply as the
        // user types.
        idCardNumberInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkSubmitEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        inputPassportNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkSubmitEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        with(agreementCheck) {

            setOnCheckedChangeListener { buttonView, isChecked ->
                checkSubmitEnable()
            }
        }
        // Opens the service agreement. Disagree unchecks the box, and the agree button checks it.
        // Both pop the web view and re-gate the button.
        agreement.setOnClickListener {
            val webViewFragment = WebViewFragment()
            webViewFragment.cancelMessageInterface(getString(R.string.disagree)) {
                webViewFragment.pop()
                agreementCheck.isChecked = false
                checkSubmitEnable()
            }
            webViewFragment.finishReadingInterface(getString(R.string.readFullTerms), getString(R.string.agreeTerms)) {
                webViewFragment.pop()
                agreementCheck.isChecked = true
                checkSubmitEnable()
            }
            webViewFragment.url = BaseURL.serviceAgreementUrl()
            start(webViewFragment)
        }
        // Builds the label from HTML so the terms part is shown in a different colour from the
        // prefix text.
        agreement.text = Html.fromHtml(getString(R.string.readAndAgreeTerms) + "<font color='#169bd5'>" + getString(R.string.serviceTerms) + "</font>")
    }

    /**
     * Finds the first image of the selected credential that still has no object key, starts its
     * upload and returns. pareUploadImage calls back here on success. Example: ID card front and
     * reverse both pending gives upload front, then upload reverse, then submitAuthentication, all
     * under the same dialog.
     */
    private fun judgeSubmit(dialog: Dialog) {
        if (id_card.isChecked) {
            idCardFront?.let {
                if (it.objectKey.isNullOrEmpty()) {
                    pareUploadImage(it, dialog)
                    return
                }
            }
        }

        if (id_card.isChecked) {
            idCardReverseSide?.let {
                if (it.objectKey.isNullOrEmpty()) {
                    pareUploadImage(it, dialog)
                    return
                }
            }
        }

        // Only the passport front is checked; the passport's reverse item is not uploaded here.
        if (!id_card.isChecked) {
            passportFront?.let {
                if (it.objectKey.isNullOrEmpty()) {
                    pareUploadImage(it, dialog)
                    return
                }
            }
        }

        submitAuthentication(dialog)
    }

    //上传图片
    private fun pareUploadImage(imageItem: AuthenticationImageItem, dialog: Dialog, isCompress: Boolean = false) {
        // launchWhenCreated ties the coroutine to the fragment lifecycle. handedOn records whether
        // the dialog was passed on to the next judgeSubmit step.
        lifecycleScope.launchWhenCreated {
            var handedOn = false
            try {
                // The endpoint that issues upload data depends on isCanInput; both receive the
                // item's generated upload file name.
                val call = if (isCanInput) {
                    Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build().create(AuthenticationService::class.java)
                            .authenticationUploadPre(imageItem.uploadFileName)
                } else {
                    Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build().create(AuthenticationService::class.java)
                            .approveUpload(imageItem.uploadFileName)
                }
                // A null response or a code other than 1 ends the attempt silently. The finally
                // block still dismisses the dialog.
                val preDataResponse = call.awaitFlashResponse(
                        throwOnOther = true
                ).takeIf { it?.code == 1 } ?: return@launchWhenCreated
                // Uploads the local file with the returned endpoint, signature, bucket and object
                // key.
                val putObjectResult = uploadImage(preDataResponse.data, imageItem, isCompress)

                // A null upload result ends this attempt with a message. Tapping submit again
                // resumes with this item.
                if (putObjectResult == null) {
                    Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
                } else {
                    // Storing the key marks the item as done, so the next judgeSubmit pass skips
                    // it and moves on.
                    imageItem.objectKey = preDataResponse.data.object_key
                    handedOn = true
                    judgeSubmit(dialog)
                }
            } catch (e: IOException) {
                Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
            } finally {
                if (!handedOn) hideProgress(dialog)
            }
        }
    }

    //提交审核信息
    private fun submitAuthentication(dialog: Dialog) {
        // The `!!` relies on judgeSubmit having uploaded every non-null image of the selected
        // credential before calling here.
        val objectKeyList = arrayListOf<String>()
        // The ID card is sent as category 1 and anything else as 99. The approve body below
        // instead uses 1 and 2.
        val nationalCategory = if (id_card.isChecked) 1 else 99
        var credentialsNumber: String
        if (id_card.isChecked) {
            idCardFront?.let { objectKeyList.add(it.objectKey!!) }
            idCardReverseSide?.let { objectKeyList.add(it.objectKey!!) }
            // The typed number is sent in both modes, trimmed, even if empty.
            credentialsNumber = idCardNumberInput.text.toString().trim()
        } else {
            passportFront?.let { objectKeyList.add(it.objectKey!!) }
            credentialsNumber = inputPassportNumber.text.toString().trim()
        }
        lifecycleScope.launchWhenCreated {
            try {
                if (isCanInput) {
                    val authenticationService: AuthenticationService = Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build().create(AuthenticationService::class.java)
                    val authenticationResponse = authenticationService.customerAuthentication(
                            AuthenticationBody(customerType, customerId, mobile, nationalCategory, objectKeyList, credentialsNumber)
                    ).awaitFlashResponse(
                            throwOnOther = true)
                    // A non-null response returns the customer data to the caller under
                    // CUSTOMER_INFO and closes the activity.
                    authenticationResponse?.let {
                        _mActivity.setResult(Activity.RESULT_OK, Intent().putExtra(CUSTOMER_INFO, it.data as Serializable))
                        _mActivity.finish()
                    }
                } else {
                    val authenticationService: AuthenticationService = Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build().create(AuthenticationService::class.java)
                    val authenticationResponse = authenticationService.approveRecord(
                            ApproveBody(customerId, if (id_card.isChecked) 1 else 2, objectKeyList, 1)
                    ).awaitFlashResponse(
                            throwOnOther = true)
                    authenticationResponse?.let {
                        // In photo-only mode the caller gets back the id of the created approve
                        // record.
                        _mActivity.setResult(Activity.RESULT_OK, Intent().putExtra("pickupApproveRecordId", it.data.id))
                        _mActivity.finish()
                    }
                }
            } catch (e: IOException) {
                Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
            } finally {
                // Always dismisses the dialog here, since this is the last step of the chain.
                hideProgress(dialog)
            }
        }
    }

    /**
     * Dismisses only a showing dialog. When the dialog's base context is an Activity that is
     * finishing or destroyed, it skips the dismiss, since that window may already be gone.
     */
    private fun hideProgress(dialog: Dialog) {
        if (dialog.isShowing) {
            val activity = (dialog.context as ContextWrapper).baseContext
            if (activity is Activity) {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    dialog.dismiss()
                }
            } else {
                dialog.dismiss()
            }
        }
    }

    /**
     * Called after the permission check passes. It launches the intent stored by the last tap with
     * that tap's request code, and does nothing if none was built.
     */
    override fun toTakePhoto(requestCode: Int) {
        mIntent?.let {
            startActivityForResult(it, requestCode)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or empty result leaves every item unchanged, but the gate is still
        // re-checked below.
        val imagePath = data?.getStringExtra("image_path")
        if (!imagePath.isNullOrEmpty()) {
            when (requestCode) {
                REQUEST_ID_CARD_FRONT_CODE -> {
                    // A retake replaces the item, so the new photo has no object key and is
                    // uploaded again. The upload name puts epoch seconds between prefix and
                    // suffix: 1234567890 ms gives "FOID-1234567IdCardFront.jpg".
                    idCardFront = AuthenticationImageItem(imagePath, "FOID-" + System.currentTimeMillis() / 1000 + "IdCardFront.jpg")
                    frontImage.setImageBitmap(BitmapFactory.decodeFile(imagePath))
                    frontText.visibility = View.GONE
                }
                REQUEST_ID_CARD_REVERSE_CODE -> {
                    idCardReverseSide = AuthenticationImageItem(imagePath, "BOIC-" + System.currentTimeMillis() / 1000 + "IdCardReverse.jpg")
                    reverseSideImage.setImageBitmap(BitmapFactory.decodeFile(imagePath))
                    reverseSideText.visibility = View.GONE
                }
                REQUEST_PASSPORT_FRONT_CODE -> {
                    passportFront = AuthenticationImageItem(imagePath, "PPIP-" + System.currentTimeMillis() / 1000 + "PassportFront.jpg")
                    frontImage.setImageBitmap(BitmapFactory.decodeFile(imagePath))
                    frontText.visibility = View.GONE
                }
                REQUEST_PASSPORT_VISA_CODE -> {
                    passportReverseSide = AuthenticationImageItem(imagePath, "TVPP-" + System.currentTimeMillis() / 1000 + "PassportVisa.jpg")
                    reverseSideImage.setImageBitmap(BitmapFactory.decodeFile(imagePath))
                    reverseSideText.visibility = View.GONE
                }
            }
        }
        checkSubmitEnable()
    }

    /**
     * Runs the upload on the Default dispatcher so it stays off the main thread. It returns the
     * upload result, or null, which pareUploadImage treats as a failed attempt.
     */
    internal suspend fun uploadImage(data: ImagePreData, item: AuthenticationImageItem, isCompress: Boolean): PutObjectResult? {
        return withContext(Dispatchers.Default) {
            OssUploader.uploadFile(
                    data.endpoint,
                    data.access_key_id,
                    data.signature,
                    data.bucket_name,
                    data.object_key,
                    item.fileName,
                    data.date,
                    isCompress,
                    false)
        }
    }
}
