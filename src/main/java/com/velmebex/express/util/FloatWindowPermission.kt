/*
 * Decides whether the app may draw overlay windows, choosing one check by API level from oldest to
 * newest. Before KitKat it returns true; from KitKat to Lollipop it calls the app-ops checkOp
 * method by reflection. On Marshmallow and Nougat it asks Settings.canDrawOverlays, and from Oreo
 * on it accepts either that setting or an allowed app-ops mode.
 */
package com.velmebex.express.util

import android.app.AppOpsManager
import android.content.Context
import android.os.Binder
import android.os.Build
import android.os.Process
import android.provider.Settings

object FloatWindowPermission {
    fun checkFloatPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                val cls = Class.forName("android.content.Context")
                val declaredField = cls.getDeclaredField("APP_OPS_SERVICE")
                declaredField.isAccessible = true
                // APP_OPS_SERVICE is static, so the argument to get is ignored; a value that is
                // not a String ends the check as not granted.
                val objGet = declaredField.get(cls)
                if (objGet !is String) {
                    return false
                }
                val appOpsService = objGet

                val method = cls.getMethod("getSystemService", String::class.java)
                val obAppOpsManager = method.invoke(context, appOpsService)
                val cls2 = Class.forName("android.app.AppOpsManager")
                val field = cls2.getDeclaredField("MODE_ALLOWED")
                field.isAccessible = true

                val checkOp = cls2.getMethod(
                    "checkOp",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java
                )
                // 24 is the hidden op code of SYSTEM_ALERT_WINDOW
                val result = checkOp.invoke(
                    obAppOpsManager,
                    24,
                    Binder.getCallingUid(),
                    context.packageName
                ) as Int
                // checkOp returns the op's mode, and only a mode equal to MODE_ALLOWED counts as
                // granted; MODE_ALLOWED is read from the same class by reflection.
                return result == field.getInt(cls2)
            } catch (e: Exception) {
                return false
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Settings.canDrawOverlays(context)
        }
        // The as? cast yields null when the service is missing or has another type, and the method
        // then returns false.
        val manager = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
            ?: return false
        val mode = manager.checkOpNoThrow(
            AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
            Process.myUid(),
            context.packageName
        )
        // Either source is enough: canDrawOverlays returns true, or the op mode for this uid and
        // package is MODE_ALLOWED.
        if (Settings.canDrawOverlays(context) || mode == AppOpsManager.MODE_ALLOWED) {
            return true
        }
        return false
    }
}
