/*
 * Picks a mobile service stack for a Fragment or an Activity. Google services are checked first
 * and Huawei services second, and at most one callback runs per call. Both overloads use the same
 * order and the same confirm dialog.
 */
package com.velmebex.express.extend

import android.app.Activity
import androidx.fragment.app.Fragment
import com.velmebex.express.courier.R
import com.velmebex.express.util.ServiceAvailability
import org.jetbrains.anko.alert

/**
 * 检测手机是否支持 Google 或者华为的服务
 *
 * @param notSupportBlock 都不支持时点击确认后的回调
 * @param onGmsAvailable 检测支持 GMS 后的回调
 * @param onHmsAvailable 检测支持 HMS 后的回调
 * @receiver Fragment
 */
fun Fragment.requireGmsHms(notSupportBlock: (() -> Unit)? = null, onGmsAvailable: (() -> Unit)? = null, onHmsAvailable: (() -> Unit)? = null) {
    // When both stacks are present, GMS wins: onGmsAvailable runs and HMS is never checked.
    if (!ServiceAvailability.isGmsAvailable()) {
        if (!ServiceAvailability.isHmsAvailable()) {
            requireActivity().alert {
                message = getString(R.string.require_install_google_service)
                // This dialog appears only when neither stack is available, and notSupportBlock
                // runs only when the user taps confirm.
                positiveButton(R.string.confirm) {
                    notSupportBlock?.invoke()
                    it.dismiss()
                }
            }.show()
        } else {
            onHmsAvailable?.invoke()
        }
    } else {
        onGmsAvailable?.invoke()
    }
}

/**
 * Same checks as the Fragment version, but the alert is built on this Activity directly.
 */
fun Activity.requireGmsHms(notSupportBlock: (() -> Unit)? = null, onGmsAvailable: (() -> Unit)? = null, onHmsAvailable: (() -> Unit)? = null) {
    if (!ServiceAvailability.isGmsAvailable()) {
        if (!ServiceAvailability.isHmsAvailable()) {
            this@requireGmsHms.alert {
                message = getString(R.string.require_install_google_service)
                positiveButton(R.string.confirm) {
                    notSupportBlock?.invoke()
                    it.dismiss()
                }
            }.show()
        } else {
            onHmsAvailable?.invoke()
        }
    } else {
        onGmsAvailable?.invoke()
    }
}
