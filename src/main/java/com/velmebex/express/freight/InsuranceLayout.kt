/*
 * A compound view that shows a parcel's declared value and insurance fee, and opens an
 * InsuranceDialog so the user can edit them. Tapping the inner layout shows the dialog and passes
 * it the current amounts plus two flags. The dialog reports its result through
 * LayoutPriceCallback. That callback updates the labels, stores the values and the flag pair in
 * the view's tag, and notifies any FeeChangeListener. setDiscoutRate and setParam push rates and
 * starting values into the dialog, while displayValue turns the view into a read-only display.
 */
package com.velmebex.express.freight

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.velmebex.express.courier.R
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.courier.R.id as ViewIds

class InsuranceLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Null means no insurance is chosen. It is set by the dialog callback or setParam, and handed
     * back to the dialog on every tap.
     */
    private var insuranceAmount: Int? = null
    var declaredValue: Int? = null
    /**
     * Notified only from the dialog callback, not when setParam or displayValue change the values.
     */
    var mFeeChange: FeeChangeListener? = null
    private var dialog: InsuranceDialog? = null

    interface FeeChangeListener {
        fun change(insuranceAmount: Int?, declaredValue: Int?)
    }

    init {
        // Attaching to this view makes the inflated children findable, so initViews must run after
        // this line.
        LayoutInflater.from(context).inflate(R.layout.insurance_layout, this, true)
        initViews()
    }

    private var checked: Boolean? = false
    private var previousChecked: Boolean? = checked

    fun setOnChangeListener(feeChange: FeeChangeListener) {
        mFeeChange = feeChange
    }

    /**
     * Holds both the dialog and the layout, so a price picked in the dialog can be written back
     * into the layout's labels and fields.
     */
    private class LayoutPriceCallback constructor(private val dialog: InsuranceDialog, private val layout: InsuranceLayout) : InsuranceDialog.PriceCallback {

        override fun callPrice(insuranceAmount: Int?, declaredValue: Int?, bothChecked: Boolean, enabled: Boolean) {
            // A null amount hides both labels. Otherwise both are shown, and the declared value is
            // prefixed with the declared_value string.
            if (insuranceAmount == null) {
                layout.findViewById<TextView>(ViewIds._explain_price).visibility = View.INVISIBLE
                layout.findViewById<TextView>(ViewIds._insurance_price).visibility = View.INVISIBLE
            } else {
                layout.findViewById<TextView>(ViewIds._explain_price).visibility = View.VISIBLE
                layout.findViewById<TextView>(ViewIds._insurance_price).visibility = View.VISIBLE
                layout.findViewById<TextView>(ViewIds._explain_price)
                        .text = dialog.getString(R.string.declared_value) + ParcelTextFormatter.getMoneyText(declaredValue!!)
                layout.findViewById<TextView>(ViewIds._insurance_price).text = ParcelTextFormatter.getMoneyText(insuranceAmount!!)
            }
            layout.declaredValue = declaredValue
            layout.insuranceAmount = insuranceAmount
            // Keeps the dialog's two flags so that the next tap can restore them in setParams.
            layout.tag = Pair(bothChecked, enabled)
            layout.let {
                if (null != layout.mFeeChange) {
                    layout.mFeeChange?.change(insuranceAmount, declaredValue)
                }
            }
        }

    }

    /**
     * Replacing the dialog here only assigns it, so the new dialog has no LayoutPriceCallback
     * unless the caller sets one.
     */
    var apply: InsuranceDialog?
        get() = dialog
        set(dialog) {
            this.dialog = dialog
        }

    private fun initViews() {
        dialog = InsuranceDialog().apply {
            mCallback = LayoutPriceCallback(this, this@InsuranceLayout)
        }
        findViewById<ConstraintLayout>(ViewIds._insurance_layout).setOnClickListener {
            // isAdded stops the same fragment from being shown twice. The context has to be a
            // FragmentActivity for this cast.
            if (!dialog?.isAdded!!) {
                dialog?.show((context as FragmentActivity).supportFragmentManager, "dialog_fragment")
            }
            if (tag != null) {
                dialog?.setParams(insuranceAmount, declaredValue, (tag as Pair<*, *>).first!! as Boolean, (tag as Pair<*, *>).second as Boolean)
            } else {
                // With no stored flags, enabled depends on the declared value: 0 or null gives
                // false, while 3000 gives true.
                dialog?.setParams(insuranceAmount, declaredValue, false, !(declaredValue == 0 || declaredValue == null))
            }
        }
    }

    fun getDeclaredValue(): Int {
        return declaredValue ?: 0
    }

    /**
     * Null arguments fall back to rate 0, category 0, maximum 50000 and minimum 0. The dialog is
     * also made editable.
     */
    fun setDiscoutRate(rate: Int?, insure_category: Int?, insure_declare_maximum: Int?, insure_minimum: Int?) {
        dialog?.mInsuranRate = rate ?: 0
        dialog?.isEditable = true
        dialog?.mInsuranCategory = insure_category ?: 0
        dialog?.mInsureDeclareMaximum = insure_declare_maximum ?: 50000
        dialog?.mInsureMinimum = insure_minimum ?: 0
    }

    /**
     * Only null counts as disabled, so a stored 0 reads as enabled here even though a tap treats 0
     * as disabled.
     */
    fun getIsEnable(): Boolean = !(declaredValue == null)

    /**
     * A zero declared value hides only the explain label and leaves the price label as it was.
     * Both click listeners are then cleared and the arrow is hidden, which makes the view
     * read-only.
     */
    fun displayValue(insuranAmount: Int = 0, declaredValue: Int) {
        if (declaredValue == 0) {
            findViewById<TextView>(ViewIds._explain_price).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(ViewIds._explain_price)
                    .text = context.getString(R.string.declared_value) + ParcelTextFormatter.getMoneyText(declaredValue)
            findViewById<TextView>(ViewIds._insurance_price)
                    .text = ParcelTextFormatter.getMoneyText(insuranAmount).toString()
            findViewById<TextView>(ViewIds._explain_price).visibility = View.VISIBLE
        }
        setOnClickListener(null)
        findViewById<ConstraintLayout>(ViewIds._insurance_layout).setOnClickListener(null)
        findViewById<ImageView>(ViewIds._right_button).visibility = View.INVISIBLE
    }

    fun setParam(insuranAmount: Int = 0, declaredValue: Int, rate: Int? = 0, insure_category: Int?, bothCheck: Boolean = false, isEditable: Boolean = false) {
        // If either value is zero, both stored values are cleared. For example, setParam(0, 5000,
        // …) leaves both null, and a later tap passes nulls to the dialog.
        if (insuranAmount == 0 || declaredValue == 0) {
            findViewById<TextView>(ViewIds._explain_price).visibility = View.INVISIBLE
            this.insuranceAmount = null
            this.declaredValue = null
        } else {
            this.insuranceAmount = insuranAmount
            this.declaredValue = declaredValue
            dialog?.mInsuranRate = rate ?: 0
            dialog?.mInsuranCategory = insure_category ?: 0
            findViewById<TextView>(ViewIds._explain_price)
                    .text = context.getString(R.string.declared_value) + ParcelTextFormatter.getMoneyText(declaredValue)
            //设置内容
            findViewById<TextView>(ViewIds._insurance_price)
                    .text = ParcelTextFormatter.getMoneyText(this.insuranceAmount ?: 0).toString()
            findViewById<TextView>(ViewIds._explain_price).visibility = View.VISIBLE
        }
        // isEditable is applied in both branches. If bothCheck is false, any existing tag is left
        // unchanged.
        dialog?.isEditable = isEditable
        if (bothCheck) {
            tag = Pair(true, true)
        }
    }
}
