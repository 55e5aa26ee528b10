/*
 * Stops the soft keyboard from opening for an EditText, either keeping the cursor by turning off
 * setShowSoftInputOnFocus through reflection or dropping the input type entirely.
 */
package com.velmebex.ui.keyboard

import android.os.Build
import android.text.InputType
import android.widget.EditText

import java.lang.reflect.Method

fun hideEditSoft(editText: EditText){
    // On API 10 both checks pass, so both the input type change and the reflective call apply.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
        editText.inputType = InputType.TYPE_NULL
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
        val cls = EditText::class.java
        var method: Method
        try {
            method = cls.getMethod("setShowSoftInputOnFocus", Boolean::class.javaPrimitiveType)
            method.isAccessible = true
            method.invoke(editText, false)//隐藏输入法，但显示光标
        } catch (e: Exception) {
        }
    }
}

fun hideEditSoftNoCursor(editText: EditText){
    editText.inputType =InputType.TYPE_NULL
}
