// Stand-in for Android-PickerView 4.x's com.bigkoo.pickerview.view.OptionsPickerView (the library is not on
// the build's Maven repository): a dialog of up to three linked wheels (NumberPickers); the second and third
// wheels list the options under the current first/second choice. Submit reports the positions to the
// OnOptionsSelectListener; either button closes the dialog and tells the OnDismissListener.
package com.bigkoo.pickerview.view

import android.app.AlertDialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.bigkoo.pickerview.listener.OnDismissListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.contrarywind.interfaces.IPickerViewData

class OptionsPickerView<T>(
    private val context: Context,
    private val listener: OnOptionsSelectListener,
    private val title: String,
    private val submitText: String,
    private val cancelText: String,
    private val selected: IntArray,
    private val outSideCancelable: Boolean
) {
    private var options1: List<T> = emptyList()
    private var options2: List<List<T>>? = null
    private var options3: List<List<List<T>>>? = null
    private var dismissListener: OnDismissListener? = null
    private var dialog: AlertDialog? = null

    fun setPicker(options1: List<T>, options2: List<List<T>>?, options3: List<List<List<T>>>?) {
        this.options1 = options1
        this.options2 = options2
        this.options3 = options3
    }

    fun setOnDismissListener(listener: OnDismissListener) {
        dismissListener = listener
    }

    fun isShowing(): Boolean = dialog?.isShowing == true

    fun dismiss() {
        dialog?.dismiss()
    }

    private fun textOf(item: Any?): String = (item as? IPickerViewData)?.pickerViewText ?: item.toString()

    private fun fill(wheel: NumberPicker, items: List<T>, at: Int) {
        wheel.displayedValues = null
        wheel.minValue = 0
        wheel.maxValue = maxOf(items.size - 1, 0)
        wheel.displayedValues = if (items.isEmpty()) arrayOf("") else items.map { textOf(it) }.toTypedArray()
        wheel.value = at.coerceIn(0, wheel.maxValue)
    }

    fun show() {
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val w1 = NumberPicker(context)
        val w2 = NumberPicker(context)
        val w3 = NumberPicker(context)
        row.addView(w1)
        if (options2 != null) row.addView(w2)
        if (options3 != null) row.addView(w3)
        fun refresh3() {
            options3?.let { fill(w3, it.getOrNull(w1.value)?.getOrNull(w2.value) ?: emptyList(), w3.value) }
        }
        fun refresh2() {
            // The lower wheels always follow the choice above them here, while the library's
            // builder can turn linkage off, which this view never receives.
            options2?.let { fill(w2, it.getOrNull(w1.value) ?: emptyList(), w2.value) }
            refresh3()
        }
        fill(w1, options1, selected[0])
        w2.value = selected[1]
        w3.value = selected[2]
        refresh2()
        w1.setOnValueChangedListener { _, _, _ -> refresh2() }
        w2.setOnValueChangedListener { _, _, _ -> refresh3() }
        dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(row)
            .setPositiveButton(submitText) { _, _ -> listener.onOptionsSelect(w1.value, w2.value, w3.value, row) }
            .setNegativeButton(cancelText, null)
            .setCancelable(outSideCancelable)
            .create().apply {
                setOnDismissListener { dismissListener?.onDismiss(this@OptionsPickerView) }
                show()
            }
    }
}
