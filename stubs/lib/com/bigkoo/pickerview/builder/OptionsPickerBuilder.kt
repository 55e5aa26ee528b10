// Stand-in for Android-PickerView 4.x's com.bigkoo.pickerview.builder.OptionsPickerBuilder (the library is
// not on the build's Maven repository): collects the texts, the first selection and the select listener
// the callers set, and builds the OptionsPickerView. Pure styling calls are accepted and have no effect.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

class OptionsPickerBuilder(private val context: Context?, private val listener: OnOptionsSelectListener) {
    private var submitText = "OK"
    private var cancelText = "Cancel"
    private var titleText = ""
    private var selected = intArrayOf(0, 0, 0)
    private var outSideCancelable = true

    fun setSubmitText(text: String) = apply { submitText = text }
    fun setCancelText(text: String) = apply { cancelText = text }
    fun setTitleText(text: String) = apply { titleText = text }
    fun setSubCalSize(size: Int) = this
    fun setTitleSize(size: Int) = this
    fun setTitleColor(color: Int) = this
    fun setSubmitColor(color: Int) = this
    fun setCancelColor(color: Int) = this
    fun setContentTextSize(size: Int) = this
    fun setLinkage(linkage: Boolean) = this
    fun isCenterLabel(center: Boolean) = this
    fun setCyclic(c1: Boolean, c2: Boolean, c3: Boolean) = this
    fun setSelectOptions(o1: Int, o2: Int, o3: Int) = apply { selected = intArrayOf(o1, o2, o3) }
    fun setOutSideCancelable(cancelable: Boolean) = apply { outSideCancelable = cancelable }
    fun isDialog(dialog: Boolean) = this

    fun <T> build(): OptionsPickerView<T> =
        OptionsPickerView(context!!, listener, titleText, submitText, cancelText, selected, outSideCancelable)
}
