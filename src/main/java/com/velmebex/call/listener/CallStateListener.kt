package com.velmebex.call.listener

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.TextUtils

/**
 * A single shared object, so its call state and callback are shared by every registration.
 */
object CallStateListener: PhoneStateListener() {

    private var callActive = false
    // The number of the call under way, for an idle update that comes without it.
    private var callNumber: String? = null
    var mCallFinishListener: (() -> Unit)? = null

    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        super.onCallStateChanged(state, phoneNumber)
        // Updates without a number are ignored and leave callActive unchanged, but for idle, which the phone
        // commonly reports without one.
        if(TextUtils.isEmpty(phoneNumber) && state != TelephonyManager.CALL_STATE_IDLE) {
            return
        }

        when(state){
            TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
                callActive = true
                callNumber = phoneNumber
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                // A call under way has ended: it is logged (under its own number if idle came without one), then
                // the caller's callback runs.
                if (callActive) {
                    com.velmebex.express.call.CallRecorder.onCallFinished(if (TextUtils.isEmpty(phoneNumber)) callNumber!! else phoneNumber!!)
                    mCallFinishListener?.invoke()
                }
                callActive = false
            }
        }
    }

    /**
     * Replaces any earlier callback and returns the object for chaining.
     */
    fun setCallListener(callFinishCallback: (()-> Unit)): CallStateListener {
        mCallFinishListener = callFinishCallback
        return this
    }
}
