/*
 * Helpers that open the dialer or the messaging app for a phone number. startCall reduces the
 * number to digits, rewrites a leading 66 country code to a leading 0 and hands the result to a
 * callback, by default toCall. getFilterPhone does the same rewrite without the length check.
 * sendMessage and toCallView first ask for a permission on API 23 and later, while toCall and
 * toMessageView catch and print any exception from starting the activity.
 */
package com.velmebex.express.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import com.velmebex.express.courier.R
import org.jetbrains.anko.alert

private fun toCall(phoneNum: String, activity: Activity) {
    try {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNum"))
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Cuts off an extension. With "ext" in any case, the whole string is upper-cased before the cut,
 * so "02 123 4567 ext 9" gives "02 123 4567 " with its trailing space.
 */
fun getCallString(phoneNum:String):String{
    if (phoneNum.contains("ext",true)){
        var str = phoneNum.toUpperCase();
        return str.substringBefore("EXT")
    }else if(phoneNum.contains("ต่อ")){
        return phoneNum.substringBefore("ต่อ")
    }
    return phoneNum
}

fun getFilterPhone(phone: String): String {
    // 过滤掉非数字字符，+66转为0开头
    var phonePure = MiscUtils.keepDigital(phone)

    // Example: "66812345678" drops the first 66 to give "812345678", then gains a 0 to become
    // "0812345678"; "660812345678" only loses the 66.
    if (phonePure.startsWith("66")) {
        phonePure = phonePure.replaceFirst("66", "")
        if (phonePure.startsWith("0")) {
            if (phonePure.length == 9 || phonePure.length == 10) {
            }
        } else {
            phonePure = "0$phonePure"
            if (phonePure.length == 9 || phonePure.length == 10) {
            }
        }
    }
    return phonePure
}

fun sendMessage(phoneNum: String, smsBody:String, activity: Activity) {
    val intent = Intent(Intent.ACTION_VIEW)

    intent.putExtra("address", phoneNum)
    intent.putExtra("sms_body", smsBody)
    intent.type = "vnd.android-dir/mms-sms"

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // When SEND_SMS is not granted, this only requests it, with request code 0, and opens
        // nothing; the caller must call again after the grant.
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.SEND_SMS), 0)
        } else {
            activity.startActivity(intent)
        }
    } else {
        activity.startActivity(intent)
    }
}

fun startCall(phone: String, activity: Activity, callbacks: (String, Activity) -> Unit = ::toCall) {
    val phoneDigits = MiscUtils.keepDigital(phone)
    if (phoneDigits.startsWith("66")) {
        var phonePure = phoneDigits.replaceFirst("66", "")
        if (phonePure.startsWith("0")) {
            // Only 9 or 10 digits go straight through; any other length shows a warning whose
            // confirm button still calls with the same number.
            if (phonePure.length == 9 || phonePure.length == 10)
                callbacks(phonePure, activity)
            else {
                activity.alert {
                    message = activity.getString(R.string.phone_number_format_is_not_standard)
                    positiveButton(activity.getString(R.string.confirm)) {
                        callbacks(phonePure, activity)
                    }
                }.show()
            }
        } else {
            phonePure = "0$phonePure"
            if (phonePure.length == 9 || phonePure.length == 10)
                callbacks(phonePure, activity)
            else {
                activity.alert {
                    message = activity.getString(R.string.phone_number_format_is_not_standard)
                    positiveButton(activity.getString(R.string.confirm)) {
                        callbacks(phonePure, activity)
                    }
                }.show()
            }
        }
    } else {
        // Numbers without the 66 prefix go out as bare digits, with no length check.
        callbacks(phoneDigits, activity)
    }
}


fun toCallView(phoneNum: String, activity: Activity) {
    val intent = Intent(Intent.ACTION_DIAL)
    intent.data = Uri.parse("tel:$phoneNum")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Same pattern as sendMessage, here for CALL_PHONE: when the permission is not granted,
        // this call opens no dialer.
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CALL_PHONE), 0)
        } else {
            activity.startActivity(intent)
        }
    } else {
        activity.startActivity(intent)
    }
}

fun toMessageView(phoneNum: String, smsBody:String, activity: Activity) {
    try {
        val smsToUri = Uri.parse("smsto:$phoneNum")
        val intent = Intent(Intent.ACTION_SENDTO, smsToUri)
        intent.putExtra("sms_body", smsBody)
        activity.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }

}
