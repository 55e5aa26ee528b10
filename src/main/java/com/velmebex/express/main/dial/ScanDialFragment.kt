/*
 * Lets a user scan a parcel or key in digits, resolves the number to call through DialViewModel,
 * then places the call and reports it. A scan strips the code, shows a progress dialog and asks
 * the view model for the parcel. The parcel-result observer fills the dial field and records
 * currentPno and currentPhone, which reportCall later reads to decide where a finished call is
 * reported. Typing or dialing 7 or 8 digits goes through getRealNumber instead of dialing
 * directly. onViewPrepared must set up the view model and TelephonyManager before any listener or
 * observer runs.
 */
package com.velmebex.express.main.dial

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.call.CallReporter
import com.velmebex.express.call.ContactPositionCategory
import com.velmebex.express.call.ContactTicketCategory
import com.velmebex.express.common.vm.ViewModelFactory
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.core.data.EventObserver
import com.velmebex.express.core.result.onSuccess
import com.velmebex.express.courier.R
import com.velmebex.express.dial.DialService
import com.velmebex.express.dial.SystemPhoneContactBody
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.main.dial.viewmodel.DialViewModel
import com.velmebex.express.task.data.CallRecordTypeData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.ScannerBroadcaster
import com.velmebex.express.util.getFilterPhone
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.analytics2.Analytics
import com.velmebex.call.listener.CallStateListener
import com.velmebex.ui.keyboard.hideEditSoft

import kotlinx.android.synthetic.main.scan_dial_fragment.*

import org.jetbrains.anko.indeterminateProgressDialog

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.RuntimePermissions

import retrofit2.Retrofit

@RuntimePermissions
open class ScanDialFragment : BaseScanFragment(),
        CallReporter {

    /**
     * Both lateinit fields are assigned in onViewPrepared; click handlers, observers and onDestroy
     * read them, so touching them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var dialViewModel: DialViewModel
    private lateinit var telephonyManager: TelephonyManager
    private var ticketId = ""
    /**
     * Holds the cleaned parcel number from the last scan; reportCall passes it to reportCallTime
     * when the called number matches currentPhone.
     */
    private var currentPno: String = ""
    override fun getCurrentPno(): String = currentPno
    /**
     * Holds the raw dst_phone of the last scanned parcel, not the filtered or fnumber value shown
     * in the field; reportCall compares contact numbers against it.
     */
    private var currentPhone: String = ""
    private var callListener: CallStateListener? = null

    override fun getTicketType(): ContactTicketCategory =
        ContactTicketCategory.TICKET_BOTH

    /**
     * A missing userInfo makes the safe call yield null, which is not true, so the keeper category
     * is returned.
     */
    override fun getPositionCategory(): ContactPositionCategory =
        if (UserDataServiceFileImpl.getInstance().userInfo?.isCourier() == true) {
            ContactPositionCategory.POSITION_COURIER
        } else {
            ContactPositionCategory.POSITION_KEEPER
        }

    /**
     * This channel value is written into CallRecordTypeData when reportSystemCall sends a call
     * that matched no task or scan.
     */
    override fun getChannel(): Int =
        2

    override fun getLayoutRes(): Int {
        return R.layout.scan_dial_fragment
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(getView(), savedInstanceState)

        dialViewModel = ViewModelProvider(this, ViewModelFactory())
                .get(DialViewModel::class.java)

        telephonyManager = _mActivity
                .getSystemService(Context.TELEPHONY_SERVICE)
                as TelephonyManager

        // The custom dial keyboard types into dialNumber, and the system soft keyboard is kept
        // hidden for that field.
        dialKeyboardView.setReceiverEditView(dialNumber)
        hideEditSoft(dialNumber)

        // Listeners are wired before observers, and both need the view model assigned just above.
        initListener()
        observeViewModel()

    }

    /**
     * Each flag is set right after starting its guide, so each appears at most once per install.
     */
    override fun onStart() {
        super.onStart()
        // Show the scan guide only once
        if (!PrefsUtils.getAppFlag("scan_guide")) {
            start(ScanGuideFragment())
            PrefsUtils.setAppFlag("scan_guide", true)
        }
        // The dial guide, once too, over the scan guide: it is the one seen first
        if (!PrefsUtils.getAppFlag("dial_guide")) {
            start(DialGuideFragment())
            PrefsUtils.setAppFlag("dial_guide", true)
        }
    }

    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        receiveScan(result)
    }

    protected fun receiveScan(pno: String) {
        // Only letters, digits and spaces survive, so for example "AB-12 3/4" becomes "AB12 34".
        currentPno = pno.replace("[^A-Za-z0-9 ]".toRegex(), "")
        // Any dialog from an earlier scan is dismissed first so repeated scans do not stack
        // dialogs; the parcel-result observer dismisses this one.
        progressDialog?.dismiss()
        progressDialog = requireActivity().indeterminateProgressDialog("", null, null)
        dialViewModel.parcelScan(currentPno)
    }

    private var progressDialog: ProgressDialog? = null

    private fun initListener() {
        scanner.setOnClickListener {
            ScannerBroadcaster.startScan(_mActivity.applicationContext)
        }
        titleBar.back.setOnClickListener {
            _mActivity.finish()
        }
        dialKeyboardView.getDialBtn().setOnClickListener {
            // 7- or 8-digit numbers are resolved to a real number before dialing
            if (dialNumber.text.toString().length < 7 || dialNumber.text.toString().length > 8) {
                // With a null argument callAndListenPhone dials whatever is in the field, so 6 or
                // 9 digits are dialed as typed.
                callAndListenPhoneWithPermissionCheck(null)
            } else {
                // Passing true marks the lookup as a dial request, so the mRealNumberData observer
                // places the call with the resolved number.
                dialViewModel.getRealNumber(dialNumber.text.toString(), true)
            }
        }
        dialNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                onDialNumberChange(dialNumber.text.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        dialKeyboardView.getScanSwitchBtn().setOnClickListener {
            switchScanInput()
        }
    }

    /**
     * Open so subclasses can change how switching to scan input looks; the base version stops
     * scanning and hides both the field and the _f_number marker.
     */
    open fun switchScanInput() {
        toStopScan()
        dialNumber.visibility = View.INVISIBLE
        _f_number.visibility = View.GONE
    }

    open fun onDialNumberChange(number: String) {

        // An empty field stops scanning and hides the field itself; any text makes it visible
        // again.
        if (TextUtils.isEmpty(number)) {
            toStopScan()
            dialNumber.visibility = View.INVISIBLE
        } else {
            dialNumber.visibility = View.VISIBLE
        }
        _handover_tips.visibility = View.GONE
        // The lookup here passes false, so its result only toggles _f_number; for example the
        // eighth digit triggers a lookup and a ninth hides _f_number.
        if (number.length == 7 || number.length == 8) {
            dialViewModel.getRealNumber(number, false)
        } else {
            _f_number.visibility = View.GONE
        }
    }


    /**
     * The PermissionsDispatcher wrapper callAndListenPhoneWithPermissionCheck runs this only once
     * CALL_PHONE is granted.
     */
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    fun callAndListenPhone(phone: String?) {
        // A null phone falls back to the text currently in the dial field.
        val number: CharSequence = phone ?: dialNumber.text
        if ((number.length != 9)&&(number.length != 10)){
           var unformated_text: String = _mActivity.getString(R.string.phone_number_format_is_not_standard)
            var toast = Toast.makeText(requireActivity(), unformated_text, Toast.LENGTH_LONG)
            toast.show()
        }
        // ACTION_CALL starts the call at once rather than opening the dialer, which is why
        // CALL_PHONE is required.
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:$number")
        startActivity(intent)

        Analytics.report("dial_hover", null)
        // A call-state listener is created and registered on the TelephonyManager after the call
        // activity starts, and kept in callListener so onDestroy can unregister it.
        callListener = CallStateListener.setCallListener {
        }

        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to CallPhonePermission, which places the call waiting for the permission.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters with LISTEN_NONE and drops the finish callback so the listener stops
        // delivering call states once the fragment is destroyed.
        callListener?.let {
            telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE)
            it.mCallFinishListener = null
        }
    }

    private fun observeViewModel() {
        // Registered with the fragment as lifecycle owner, so results arrive only while it is
        // active.
        dialViewModel.mParcelScanResult.observe(this, EventObserver {
            // The dialog is closed and the field cleared before the result is checked, so a failed
            // scan leaves an empty field.
            progressDialog?.dismiss()
            dialNumber.setText("")
            it?.onSuccess {
                val phone: String?
                if (it.fnumber == null) {
                    _f_number.visibility = View.GONE
                    phone = getFilterPhone(it.dst_phone)
                } else {
                    _f_number.visibility = View.VISIBLE
                    phone = it.fnumber
                }
                currentPhone = it.dst_phone
                dialNumber.setText(phone)
                dialNumber.setSelection(dialNumber.text.length)
                ticketId = ""
                // A parcel state of 3 hides the handover tip; any other state shows it.
                if (it.state != 3) {
                    _handover_tips.visibility = View.VISIBLE
                } else {
                    _handover_tips.visibility = View.GONE
                }
            }
        })

        dialViewModel.mRealNumberData.observe(this, EventObserver {
            it?.onSuccess {
                if (it.toCall) {

                    // The rnumber wins over the fnumber; if both are null the call falls back to
                    // the text in the dial field.
                    callAndListenPhoneWithPermissionCheck(
                            it.rnumber ?: it.fnumber
                    )
                } else {
                    // Lookups made while typing only show _f_number when a real number came back.
                    if (!TextUtils.isEmpty(it.rnumber)) {
                        _f_number.visibility = View.VISIBLE
                    } else {
                        _f_number.visibility = View.GONE
                    }
                }
            }
        })
    }

    /**
     * A number tied to cached tasks is reported with those ids; otherwise a match with the last
     * scanned phone is reported against currentPno, and anything else goes out as a system call.
     * Every path that completes returns true.
     */
    override suspend fun reportCall(contactData: ContactItem): Boolean {
        val ids = TaskCache.searchTaskByPhone(contactData.number, getTicketType())
        if (ids.isEmpty()) {
            if (currentPhone == contactData.number) {
                dialViewModel.reportCallTime(_mActivity, contactData, currentPno, null)
            } else {
                reportSystemCall(contactData, getChannel())
            }
        } else {
            dialViewModel.reportCallTime(_mActivity, contactData, null, ids)
        }
        return true
    }


    private suspend fun reportSystemCall(contactData: ContactItem, channel: Int) {

        // A fresh Retrofit client is built per report, using the "pub" call URL and falling back
        // to fetchCallUrl() when that is null.
        val url = fetchCallUrl(true, "pub")
        Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(url ?: fetchCallUrl())
                .build()
                .create(DialService::class.java)
                .systemPhoneContact(
                        SystemPhoneContactBody(
                                UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id,
                                (System.currentTimeMillis() / 1000).toString(),
                                CallRecordTypeData(
                                        contactData.type,
                                        contactData.number,
                                        contactData.diabolo_duration,
                                        contactData.duration,
                                        contactData.start_time,
                                        channel,
                                        contactData.hangup_type
                                )
                        )
                )
                .awaitFlashResponse()

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
