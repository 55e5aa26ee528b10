// Stand-in for Android-PickerView 3.x (com.bigkoo.pickerview.OptionsPickerView), not served from
// Maven Central: a linked two- or three-column option picker (each column follows the one before)
// shown as a dialog of NumberPickers; confirming hands the chosen indexes to the listener. Only the
// members the app calls.
package com.bigkoo.pickerview

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.bigkoo.pickerview.model.IPickerViewData

class OptionsPickerView<T>(private val builder: Builder) {
    private var options1: List<T> = emptyList()
    private var options2: List<List<T>> = emptyList()
    private var options3: List<List<List<T>>>? = null
    private var dismissListener: com.bigkoo.pickerview.listener.OnDismissListener? = null
    private var dialog: AlertDialog? = null
    private val first = NumberPicker(builder.context)
    private val second = NumberPicker(builder.context)
    private val third = NumberPicker(builder.context)

    fun interface OnOptionsSelectListener {
        fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?)
    }

    class Builder(val context: Context, val listener: OnOptionsSelectListener) {
        var submitText: String = "OK"
        var cancelText: String = "Cancel"
        var titleText: String = ""
        var linkage = true
        var cyclic1 = false
        var cyclic2 = false
        var select1 = 0
        var select2 = 0
        var outSideCancelable = true

        fun setSubmitText(text: String) = apply { submitText = text }
        fun setCancelText(text: String) = apply { cancelText = text }
        fun setTitleText(text: String) = apply { titleText = text }
        /**
         * This and the next four setters, like isCenterLabel and isDialog below, are ignored here,
         * while the library's builder applies them to sizes, colours, label placement and dialog
         * mode.
         */
        fun setSubCalSize(size: Int) = this
        fun setTitleSize(size: Int) = this
        fun setTitleColor(color: Int) = this
        fun setSubmitColor(color: Int) = this
        fun setCancelColor(color: Int) = this
        fun setContentTextSize(size: Int) = this
        fun setLinkage(linkage: Boolean) = apply { this.linkage = linkage }
        fun isCenterLabel(center: Boolean) = this
        /**
         * The third flag is dropped here, as is option3 in setSelectOptions below, while the
         * library applies both to the third wheel.
         */
        fun setCyclic(cyclic1: Boolean, cyclic2: Boolean, cyclic3: Boolean) =
            apply { this.cyclic1 = cyclic1; this.cyclic2 = cyclic2 }
        fun setSelectOptions(option1: Int, option2: Int, option3: Int) = apply { select1 = option1; select2 = option2 }
        fun setOutSideCancelable(cancelable: Boolean) = apply { outSideCancelable = cancelable }
        fun isDialog(dialog: Boolean) = this
        fun <T> build(): OptionsPickerView<T> = OptionsPickerView(builder = this)
    }

    private fun text(item: T): String = (item as? IPickerViewData)?.getPickerViewText() ?: item.toString()

    private fun fill(picker: NumberPicker, items: List<T>, selected: Int, cyclic: Boolean) {
        picker.displayedValues = null
        picker.minValue = 0
        picker.maxValue = maxOf(items.size - 1, 0)
        picker.displayedValues = if (items.isEmpty()) arrayOf("") else items.map { text(it) }.toTypedArray()
        picker.value = selected.coerceIn(0, picker.maxValue)
        picker.wrapSelectorWheel = cyclic
    }

    private fun seconds(index: Int): List<T> =
        if (builder.linkage) options2.getOrElse(index) { emptyList() } else options2.firstOrNull() ?: emptyList()

    fun setPicker(options1: List<T>, options2: List<List<T>>) {
        this.options1 = options1
        this.options2 = options2
        fill(first, options1, builder.select1, builder.cyclic1)
        fill(second, seconds(first.value), builder.select2, builder.cyclic2)
        first.setOnValueChangedListener { _, _, index -> fill(second, seconds(index), 0, builder.cyclic2) }
    }

    private fun thirds(index1: Int, index2: Int): List<T> =
        options3?.getOrNull(if (builder.linkage) index1 else 0)?.getOrNull(if (builder.linkage) index2 else 0) ?: emptyList()

    /** One column only (the claim screen's day picker). */
    fun setPicker(options1: List<T>) = setPicker(options1, emptyList())

    fun setPicker(options1: List<T>, options2: List<List<T>>, options3: List<List<List<T>>>) {
        this.options3 = options3
        setPicker(options1, options2)
        fill(third, thirds(first.value, second.value), 0, false)
        first.setOnValueChangedListener { _, _, index ->
            fill(second, seconds(index), 0, builder.cyclic2)
            fill(third, thirds(index, 0), 0, false)
        }
        second.setOnValueChangedListener { _, _, index -> fill(third, thirds(first.value, index), 0, false) }
    }

    /** Called when the picker closes, whether an option was confirmed or not. */
    fun setOnDismissListener(listener: com.bigkoo.pickerview.listener.OnDismissListener) {
        dismissListener = listener
    }

    fun show() {
        val row = LinearLayout(builder.context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(first, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(second, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The second wheel is added even for a one-column picker, where it shows one blank
            // entry, while the library hides a wheel whose option list is not given.
            if (options3 != null) addView(third, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        dialog = AlertDialog.Builder(builder.context)
            .setTitle(builder.titleText)
            .setView(row)
            .setCancelable(builder.outSideCancelable)
            .setPositiveButton(builder.submitText) { _, _ ->
                if (options1.isNotEmpty() && (options2.isEmpty() || seconds(first.value).isNotEmpty())) {
                    builder.listener.onOptionsSelect(first.value, second.value, if (options3 != null) third.value else 0, row)
                }
            }
            .setNegativeButton(builder.cancelText, null)
            .setOnDismissListener { dismissListener?.onDismiss(this) }
            .show()
    }
}
