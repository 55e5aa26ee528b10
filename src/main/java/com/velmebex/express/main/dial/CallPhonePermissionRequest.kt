/*
 * Replays a deferred phone call for the permission flow: grant dials the stored number, and
 * proceed asks for CALL_PHONE again.
 */
package com.velmebex.express.main.dial

import permissions.dispatcher.GrantableRequest
import java.lang.ref.WeakReference

internal class CallPhonePermissionRequest(target: ScanDialFragment, private val phoneNumber: String?) : GrantableRequest {

    /**
     * Held weakly so a pending request never keeps a destroyed fragment alive; grant and proceed
     * then silently do nothing.
     */
    private val target = WeakReference<ScanDialFragment>(target)

    override fun grant() {
        val targetRef = target.get() ?: return
        targetRef.callAndListenPhone(phoneNumber)
    }

    override fun cancel() {
    }

    override fun proceed() {
        val targetRef = target.get() ?: return
        targetRef.requestPermissions(permissions, REQUEST_CALL_PHONE)
    }
}
