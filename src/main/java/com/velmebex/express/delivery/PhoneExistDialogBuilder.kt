/*
 * Fills the custom view of a mark-confirmation alert and wires its buttons, with the layout
 * depending on whether the phone exists. When invoked with an AlertBuilder, it sets the hint,
 * title and phone text, shows or hides views by phoneExist, and attaches click handlers. Those
 * handlers either clear the fragment's mark choice or store mark and call judgeSubmit. The
 * handlers dismiss through the shared alertDialog Ref, so they close the dialog only once that Ref
 * holds it.
 */
package com.velmebex.express.delivery

import android.content.DialogInterface
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.ui.resources.R
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class PhoneExistDialogBuilder(
    private val fragment: DeliveryTagFragment,
    private val phoneExist: Boolean,
    private val messageHint: String,
    private val dialHintView: View,
    private val mark: ConfigItem,
    private val diaText: String,
    private val alertDialog: Ref.ObjectRef<DialogInterface?>
) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(use: AlertBuilder<out DialogInterface>) {
        // Cancelling clears the selection but leaves markInfo as it was, unlike the
        // continueOperate handler.
        use.onCancelled {
            fragment.clearChoose()
        }
        if (!phoneExist) {
            val string = fragment.getString(R.string.mark_false_punished)
            // messageHint must contain the punishment text: if it does not, indexOf returns -1 and
            // setSpan rejects the negative start; a match at index 10 with length 5 spans 10 to
            // 15.
            val string1 = SpannableString(messageHint)
            // Highlight the punishment notice inside the hint in red
            string1.setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#fe0000")
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                }
            }, messageHint.indexOf(string), messageHint.indexOf(string) + string.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            val operateHint = dialHintView.findViewById<TextView>(R.id.operateHint)
            operateHint.text = string1
        } else {
            val operateHint = dialHintView.findViewById<TextView>(R.id.operateHint)
            operateHint.text = messageHint
        }
        val titleFlag = dialHintView.findViewById<TextView>(R.id.titleFlag)
        titleFlag.text = mark.text

        val dialPhone = dialHintView.findViewById<TextView>(R.id.dialPhone)
        dialPhone.text = diaText

        val punishmentHint = dialHintView.findViewById<TextView>(R.id.punishmentHint)
        // The punishment hint is hidden in both cases; with no phone, the red span in operateHint
        // carries that notice instead.
        punishmentHint.visibility = View.GONE

        val continueOperate = dialHintView.findViewById<TextView>(R.id.continueOperate)
        continueOperate.visibility = if (phoneExist) View.GONE else View.VISIBLE
        // It drops the mark, while dialPhone ("Confirm") marks: it reads Cancel.
        continueOperate.text = fragment.getString(R.string.cancel)

        val callLocationTip = dialHintView.findViewById<TextView>(R.id.callLocationTip)
        callLocationTip.visibility = View.GONE
        val dialPhoneView = dialHintView.findViewById<TextView>(R.id.dialPhone)
        dialPhoneView.visibility = View.VISIBLE
        val tagFailed = dialHintView.findViewById<TextView>(R.id._tag_failed)
        // tagFailed and continueOperate are shown in opposite cases: with phoneExist only
        // tagFailed shows, otherwise only continueOperate.
        tagFailed.visibility = if (!phoneExist) View.GONE else View.VISIBLE
        val closeDialog = dialHintView.findViewById<ImageView>(R.id.closeDialog)
        closeDialog.visibility = View.GONE

        dialHintView.findViewById<TextView>(R.id.continueOperate).setOnClickListener {
            alertDialog.element?.dismiss()
            fragment.markInfo = null
            fragment.clearChoose()
        }
        // With phoneExist this button only discards the choice; otherwise it saves mark and lets
        // judgeSubmit carry the marking on.
        dialHintView.findViewById<TextView>(R.id.dialPhone).setOnClickListener {
            if (phoneExist) {
                fragment.markInfo = null
                fragment.clearChoose()

            } else {
                fragment.markInfo = mark
                fragment.judgeSubmit()
            }
            alertDialog.element?.dismiss()
        }
        // The view is attached only after it is fully configured and wired, so the dialog shows
        // this state.
        use.customView = dialHintView

    }
}
