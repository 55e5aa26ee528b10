/*
 * Handles a tap that dismisses the dialog in the shared reference, clears both tag layouts and
 * markInfo, then dials the fragment's destination phone. It stores a call-state listener on the
 * fragment and registers it with the telephony manager before calling judgeSubmit.
 */
package com.velmebex.express.delivery.basetag

import android.content.DialogInterface
import android.telephony.PhoneStateListener
import android.view.View
import com.velmebex.express.util.getCallString
import com.velmebex.express.util.startCall
import com.velmebex.call.listener.CallStateListener
import com.velmebex.express.courier.R
import com.velmebex.widget.flowlayout.TagFlowLayout
import kotlin.jvm.internal.Ref

class CallClickListener(private val fragment: BaseTagFragment,
                                 private val alertDialog: Ref.ObjectRef<DialogInterface?>) : View.OnClickListener {

    override fun onClick(v: View) {
        alertDialog.element?.dismiss()
        fragment.run {
            view?.findViewById<TagFlowLayout>(R.id.flowMark)?.adapter?.setSelectedList(HashSet())
            view?.findViewById<TagFlowLayout>(R.id.difficultMark)?.adapter?.setSelectedList(HashSet())
            markInfo = null
            startCall(getCallString(mDstPhone), requireActivity())
            // The listener gets a no-op callback; if mTelephonyManager is null, nothing is
            // registered but the call still starts.
            mFlashPhoneStateListener = CallStateListener.setCallListener(EmptyCallCallback)
            mTelephonyManager?.listen(mFlashPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            judgeSubmit()
        }
    }
}
