/*
 * Wraps an inflated freight layout into a view with a speed-delivery checkbox, an agreement link
 * and a service-level line. Callers pass the sender's postcode and a flag to setSpeedIsEnable.
 * That call may look up a local postcode table off the main thread and records in mSpeedEnable and
 * unSupportReason whether speed is allowed. A touch listener reads that state and mPostCode to
 * block toggling with a toast, and each change of the box is forwarded to the CheckChange from
 * setOnChangeListener unless setListener has replaced that listener.
 */
package com.velmebex.express.insurance

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope

import com.velmebex.express.core.BaseURL
import com.velmebex.express.core.flashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.web.FlashWebActivity

import kotlinx.android.synthetic.main.freight_layout.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.yokeyword.fragmentation.SupportActivity

import org.jetbrains.anko.internals.AnkoInternals

class SpeedLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Starts true; once false, only the postcode lookup in setSpeedIsEnable sets it back to true.
     */
    var mSpeedEnable: Boolean = true
    var mPostCode: String? = null
    var mCheckChange: CheckChange? = null
    /**
     * Read by the touch listener only while mSpeedEnable is false, to pick which toast to show.
     */
    var unSupportReason = AREA_UNSUPPORT

    companion object {
        const val CUSTOMER_UNSUPPORT = 1 // 客户未开通
        const val AREA_UNSUPPORT = 2 //地址不支持
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.freight_layout, this, true)
        initViews()
    }

    private fun initViews() {
        // Hidden only when the user's store_category equals 6; with no user info the section stays
        // visible.
        _layout.visibility =
            if (UserDataServiceFileImpl.getInstance().userInfo?.store_category == 6) View.GONE else View.VISIBLE

        val text = resources.getString(R.string.already_explain_speed)
        val speedColorText = resources.getString(R.string.already_explain_speed_child)
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            // Opens the speed agreement page only when the hosting context is a SupportActivity;
            // otherwise the tap does nothing.
            override fun onClick(widget: View) {
                (context as? SupportActivity)?.let {
                    AnkoInternals.internalStartActivity(
                        it,
                        FlashWebActivity::class.java,
                        arrayOf(FlashWebActivity.WEB_PARAM_URL to BaseURL.speedAgreementUrl())
                    )
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(com.velmebex.express.update.R.color.color_0e91)
                ds.isUnderlineText = false
            }
        }
        val spanned = SpannableString(text)
        // The child string must occur inside the full text; its first occurrence becomes the
        // clickable range, e.g. a child found at index 10 with length 4 spans 10 to 14.
        spanned.setSpan(
            clickableSpan,
            text.indexOf(speedColorText),
            text.indexOf(speedColorText) + speedColorText.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        _to_freight_h5.text = spanned

        // Alpha 00 makes the tap highlight fully transparent, and LinkMovementMethod is what
        // routes taps to the ClickableSpan.
        _to_freight_h5.highlightColor = Color.parseColor("#00FFFFFF")
        _to_freight_h5.movementMethod = LinkMovementMethod.getInstance()
        _freight_check.setOnTouchListener(object : OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // With no postcode every touch event is consumed and a toast is shown, so the box
                // cannot change.
                if (TextUtils.isEmpty(mPostCode)) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.please_fill_in_senders_address_first),
                        Toast.LENGTH_SHORT
                    ).show()
                    return true
                } else if (event != null && event.action == MotionEvent.ACTION_UP) {
                    if (!mSpeedEnable) {
                        when (unSupportReason) {
                            CUSTOMER_UNSUPPORT -> {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.the_costomer_has_not_yet_open_speed),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            AREA_UNSUPPORT -> {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.customer_has_not_yet_speed),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        return true
                    }
                }
                return false
            }

        })

        // Fires for user taps and for programmatic isChecked changes made elsewhere in this class,
        // and notifies mCheckChange each time.
        _freight_check.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                mCheckChange?.change()
            }

        })
    }

    //设置勾选状态，并禁止修改
    fun setCheck(check: Boolean) {
        _freight_check?.isChecked = check
        // Nothing in this class enables the box again.
        _freight_check?.isEnabled = false
    }

    //设置勾选状态，并禁止修改
    fun setCheck(check: Int?) {
        if (check == null) {
            _freight_check?.isChecked = false
        } else {
            // 1 unchecks and any other number checks; null also unchecks, whereas setSpeedIsEnable
            // treats null as checked.
            _freight_check?.isChecked = check != 1
        }
        _freight_check?.isEnabled = false
    }

    fun setListener(listener: CompoundButton.OnCheckedChangeListener) {
        // Replaces the listener set in initViews, so mCheckChange is no longer called.
        _freight_check.setOnCheckedChangeListener(listener)
    }

    fun setOnChangeListener(feeChange: CheckChange) {
        mCheckChange = feeChange
    }

    fun setSla(sla: String) {
        _sla.text = sla
    }

    /** Shows the speed level text (BaseFillFragment) in the SLA line. */
    fun setText(text: String?) {
        _sla.text = text
    }

    fun isChecked(): Boolean {
        return _freight_check?.isChecked ?: false
    }

    fun setSpeedDetail(express_category: Int = 1) {
        _detail_view.visibility = View.VISIBLE
        _to_freight_h5.visibility = View.INVISIBLE
        // INVISIBLE hides the link but keeps its space; a category of 1 shows the standard label,
        // anything else shows SPEED.
        _detail_view.tvMiddle.text = if (express_category == 1) context.getString(R.string.standard) else "SPEED"
    }

    /**
     * 根据发件地址
     * langPR24 是否支持
     */
    fun setSpeedIsEnable(
        postCode: String?,
        langPR24: Boolean?,
        enable: Boolean = true,
        check: Int? = 1,
        block: (() -> Unit)? = null
    ) {
        // When enable is false, only the box is set (1 unchecks, null or any other value checks)
        // and disabled; the stored postcode and speed state stay untouched.
        if (!enable) {
            _freight_check.isEnabled = false
            _freight_check?.isChecked = check == null || check != 1
            return
        }
        _freight_check?.isChecked = check == null || check != 1
        mPostCode = postCode
        // A false or null langPR24 disables speed for the customer without any lookup.
        if (langPR24 != true) {
            mSpeedEnable = false
            unSupportReason = CUSTOMER_UNSUPPORT
            return
        }
        // Without a postcode no lookup runs, so mSpeedEnable keeps its earlier value.
        if (mPostCode == null) {
            return
        }
        (context as? SupportActivity)?.lifecycleScope?.launchWhenCreated {
            val itemsList = withContext(Dispatchers.Default) {
                val dao = flashAppDatabase.speedPostcodeDao()
                val userInfo = UserDataServiceFileImpl.getInstance().userInfo
                val zone = userInfo?.zone ?: ""
                // postCode is the value stored in mPostCode and checked non-null above.
                dao.queryItems(zone, postCode!!)
            }
            // A null or empty result disables speed, with the area as the reason the toast shows.
            mSpeedEnable = itemsList.isNullOrEmpty() == false
            if (!mSpeedEnable) {
                unSupportReason = AREA_UNSUPPORT
                // Unchecking here also fires the check listener.
                _freight_check?.isChecked = false
            }
            // block runs only after a completed lookup, never on the early returns.
            block?.invoke()
        }
    }

    /**
     * Single callback used to report that the box's checked state changed.
     */
    interface CheckChange {
        fun change()
    }
}
