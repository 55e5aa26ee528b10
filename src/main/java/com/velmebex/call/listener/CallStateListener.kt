package com.velmebex.call.listener

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.TextUtils

/**
 * A single shared object, so its call state and callback are shared by every registration.
 */
object CallStateListener: PhoneStateListener() {

    private var callActive = false
    var mCallFinishListener: (() -> Unit)? = null

    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        super.onCallStateChanged(state, phoneNumber)
        // Updates without a number are ignored and leave callActive unchanged.
        if(TextUtils.isEmpty(phoneNumber)) {
            return
        }

        when(state){
            TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
                callActive = true
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                // A call under way has ended: it is logged, then the caller's callback runs.
                if (callActive) {
                    com.velmebex.express.call.CallRecorder.onCallFinished(phoneNumber!!)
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
