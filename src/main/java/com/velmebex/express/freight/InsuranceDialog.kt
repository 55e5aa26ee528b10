/*
 * Shows a bottom-anchored dialog where the user enters a declared parcel value, sees the insurance
 * fee computed from it, and reports the result through PriceCallback. Amounts are kept in
 * hundredths in the fields, while the text field works in whole units, so input is multiplied by
 * 100 and display is divided by 100. Callers set the fields through setParams, setRate and the
 * public properties before the dialog is created, because onViewPrepared reads them once. onStart
 * then restores the checkboxes and fee text from them on each start. Confirm reports the current
 * values, cancel reports nulls and false, and the close icon only dismisses.
 */
package com.velmebex.express.freight

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.velmebex.express.core.BaseURL
import com.velmebex.express.courier.R
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.pricing.RateCalculator
import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals

class InsuranceDialog : DialogFragment() {
    lateinit var rootView: View
    /**
     * Fee in hundredths. Null means no fee has been computed yet, and onStart uses it to decide
     * whether to prefill the field and show the fee.
     */
    var mInsuranceValue: Int? = null
    /**
     * Declared value in hundredths. onStart reads it with !! whenever mInsuranceValue is non-null,
     * so both must be set together.
     */
    var mDeclaredValue: Int? = null
    /**
     * Read only in onViewPrepared, so it must be set before the dialog is created. It gates the
     * input field, the cancel button and the text watcher.
     */
    var isEditable = false
    var mCallback: PriceCallback? = null
    var mIsCheckComplete = false
    var mIsCheckAgreement = false
    /**
     * Upper bound of the declared value in hundredths. For example, 5000000 allows whole-unit
     * input up to 50000 and appears as 50000 in the hint.
     */
    var mInsureDeclareMaximum = 0
    /**
     * Passed unchanged to RateCalculator together with mInsuranCategory and mInsuranRate.
     */
    var mInsureMinimum = 0
    var mInsuranCategory = 0
    //费率
    var mInsuranRate = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth)

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated without a parent because it becomes the alert's custom view. onViewPrepared
        // must run after this line, since it looks up every child through rootView.
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_insurance, null)
        onViewPrepared()
        return requireActivity().alert {
            customView = rootView
        }.build() as Dialog
    }


    override fun onStart() {
        super.onStart()

        val dialog = dialog
        // Makes the window full width with a transparent background so only the layout's own shape
        // shows, anchored to the bottom.
        dialog?.window?.let {
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val lp = it.attributes
            lp.gravity = Gravity.BOTTOM
            it.attributes = lp
        }
        // Setting isChecked fires the listeners installed in onViewPrepared, which rerun
        // refreshEnable and write the same value back.
        rootView.findViewById<CheckBox>(R.id._checkbox).isChecked = mIsCheckAgreement

        rootView.findViewById<CheckBox>(R.id._checkbox_is_complete_package).isChecked = mIsCheckComplete
        if (mInsuranceValue != null) {
            // Integer division drops the fractional part, so 150050 is shown as 1500.
            rootView.findViewById<RegionNumberEditText>(R.id._edit).setText("${mDeclaredValue!! / 100}")
            rootView.findViewById<TextView>(R.id._fee).text = Html.fromHtml(getString(R.string.value_insurance_feeincluding_vat_)+":<font color=\'red\'>${ParcelTextFormatter.getMoneyText(mInsuranceValue?:0)}</font>THB")
            // Places the cursor after the prefilled digits.
            rootView.findViewById<RegionNumberEditText>(R.id._edit).setSelection(rootView.findViewById<RegionNumberEditText>(R.id._edit).text?.length ?: 0)
        } else {
            rootView.findViewById<TextView>(R.id._fee).text = ""
        }
        // On KitKat only, the window is pinned bottom-left at full display width and a fixed 600px
        // height.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            val wlmp = dialog?.window?.attributes
            wlmp?.gravity = Gravity.BOTTOM or Gravity.LEFT
            wlmp?.let { params -> dialog?.window?.attributes = params }
            dialog?.window?.setLayout(dialog?.window?.windowManager?.defaultDisplay?.width!!, 600) //dialog高度
            // Strip padding and side margins from every parent up to the content view
            var v: View = rootView
            // Walks up the parent chain, clearing padding and side margins on each parent, and
            // stops at the view whose parent is android.R.id.content.
            while (true) {
                if ((v.parent as? ViewGroup)?.id == android.R.id.content)
                    break
                else {
                    (v.parent as ViewGroup).setPadding(0, 0, 0, 0)
                    ((v.parent as ViewGroup).layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        it.leftMargin = 0
                        it.rightMargin = 0
                    }
                    v = v.parent as ViewGroup
                }
            }
        }
    }




    /**
     * Builds the agreement link, enables the inputs and installs every listener. It depends on
     * rootView and on the fields the caller has already set.
     */
    fun onViewPrepared() {
        val statement = getString(R.string.already_explain)
        val agreement = getString(R.string.value_insurance_agreement)
        val agreementSpanned: SpannableString = SpannableString(statement)
        val insuranceInfoSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                AnkoInternals.internalStartActivity(
                    requireActivity(),
                    FlashWebActivity::class.java,
                    arrayOf(FlashWebActivity.WEB_PARAM_URL to BaseURL.insuranceAgreementUrl())
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(com.velmebex.express.update.R.color.color_0e91)
                ds.isUnderlineText = false
            }

        }
        // The span covers the first occurrence of the agreement string inside the statement
        // string, so the statement resource must contain it. Otherwise indexOf returns -1 and the
        // range is invalid.
        agreementSpanned.setSpan(insuranceInfoSpan, statement.indexOf(agreement), statement.indexOf(agreement) + agreement.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        rootView.findViewById<TextView>(R.id._agreement).text = agreementSpanned
        rootView.findViewById<RegionNumberEditText>(R.id._edit).isEnabled = isEditable
        rootView.findViewById<TextView>(R.id._cancel).isEnabled = isEditable
        // A fully transparent highlight hides the tap highlight on the link.
        rootView.findViewById<TextView>(R.id._agreement).highlightColor = Color.parseColor("#00FFFFFF")
        rootView.findViewById<TextView>(R.id._agreement).movementMethod = LinkMovementMethod.getInstance()
        rootView.findViewById<RegionNumberEditText>(R.id._edit).setRegion(
            mInsureDeclareMaximum / 100,
            1
        )
        if (isEditable) {
            rootView.findViewById<RegionNumberEditText>(R.id._edit).setTextWatcher { s ->
                refreshEnable()
                // Only non-empty input from 1 up to the maximum in whole units updates the values.
                // For other input, the previous fee and declared value are kept. For example, with
                // a maximum of 5000000, "1200" becomes a declared value of 120000.
                if (!s.isEmpty() && s.toInt() <= (mInsureDeclareMaximum/100) && s.toInt() != 0) {
                    mDeclaredValue = s.toInt() * 100
                    // The fee is computed from the amount in hundredths, the rate, the category
                    // and the minimum. Its insureAmount is stored as the fee.
                    mInsuranceValue = RateCalculator().calcInsureAmount(s.toInt() * 100, mInsuranRate, mInsuranCategory, mInsureMinimum).insureAmount
                    rootView.findViewById<TextView>(R.id._fee).text = Html.fromHtml(getString(R.string.value_insurance_feeincluding_vat_)+":<font color=\'red\'>${ParcelTextFormatter.getMoneyText(mInsuranceValue?:0)}</font>THB")
                }
            }
        }
        rootView.findViewById<CheckBox>(R.id._checkbox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // refreshEnable reads the checkbox widgets directly, so running it before the
                // field is updated does not change its result.
                refreshEnable()
                mIsCheckAgreement = isChecked
            }
        })
        rootView.findViewById<CheckBox>(R.id._checkbox_is_complete_package).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                refreshEnable()
                mIsCheckComplete = isChecked
            }
        })
        rootView.findViewById<Button>(R.id._confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The fee and declared value may still be null if no valid amount was ever
                // entered.
                mCallback?.callPrice(mInsuranceValue,mDeclaredValue, mIsCheckComplete, mIsCheckAgreement)
                dismiss()
            }
        })
        rootView.findViewById<TextView>(R.id._cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cancel reports the insurance as removed, with no fee, no value and both flags
                // false.
                mCallback?.callPrice(null, null, false, false)
                dismiss()
            }
        })

        rootView.findViewById<ImageView>(R.id._close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        // The format argument is the maximum in whole units.
        rootView.findViewById<RegionNumberEditText>(R.id._edit).hint = String.format(getString(R.string.input_only_1_50000), (mInsureDeclareMaximum / 100))
    }


    /**
     * Confirm is enabled only while both checkboxes are ticked and the field holds some text.
     */
    private fun refreshEnable() {
        rootView.findViewById<Button>(R.id._confirm).isEnabled = rootView.findViewById<CheckBox>(R.id._checkbox).isChecked &&
                rootView.findViewById<CheckBox>(R.id._checkbox_is_complete_package).isChecked &&
                !TextUtils.isEmpty(rootView.findViewById<RegionNumberEditText>(R.id._edit).text.toString())
    }


    /**
     * The checkbox states default to unticked. onStart applies all four values the next time the
     * dialog starts.
     */
    fun setParams(insuranceValue: Int?, declaredValue: Int?, isCheckComplete: Boolean = false, isCheckAgreement: Boolean = false) {
        this@InsuranceDialog.mInsuranceValue = insuranceValue
        this@InsuranceDialog.mDeclaredValue = declaredValue
        this@InsuranceDialog.mIsCheckComplete = isCheckComplete
        this@InsuranceDialog.mIsCheckAgreement = isCheckAgreement
    }

    fun setRate(insuranceRate: Int) {
        this@InsuranceDialog.mInsuranRate = insuranceRate
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * price is the fee and priceOrigin is the declared value, both in hundredths or null.
     */
    interface PriceCallback {
        fun callPrice(price: Int?, priceOrigin: Int?, isCheckComplete: Boolean, isCheckAgreement: Boolean)
    }
}
