/*
 * Builds the content of a pickup mark dialog: invoke receives an Anko alert builder, fills the
 * given hint view, and hands it to the builder as its custom view. The phoneExist flag picks one
 * of two layouts: a plain hint with the _tag_failed label shown, or a highlighted hint with the
 * continueOperate button shown. Both button listeners get the fragment and the shared alertDialog
 * holder rather than a dialog instance.
 */
package com.velmebex.express.pickup

import android.content.DialogInterface
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.courier.R.id as ViewIds
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class PhoneExistDialogSetup(
    val fragment: PickupCancelMarkFragment,
    val phoneExist: Boolean,
    val messageHint: String,
    val dialHintView: View,
    val mark: ConfigItem,
    val diaText: String,
    val alertDialog: Ref.ObjectRef<*>
) : Function1<AlertBuilder<out DialogInterface>, Unit> {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // Cancelling goes through a listener that receives this whole setup object.
        builder.onCancelled(CancelDialogListener(this))
        if (!phoneExist) {
            // Highlights the penalty notice inside the hint text
            val spanText = fragment.getString(R.string.mark_false_punished)
            // messageHint must contain spanText, or indexOf returns -1 and setSpan rejects the
            // range; for example, a 15-character notice found at index 10 is spanned from 10 to
            // 25.
            val spanAgain = SpannableString(messageHint).apply {
                setSpan(
                    RedLinkSpan(),
                    messageHint.indexOf(spanText),
                    messageHint.indexOf(spanText) + spanText.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            dialHintView.findViewById<TextView>(ViewIds.operateHint).text = spanAgain
        } else {
            dialHintView.findViewById<TextView>(ViewIds.operateHint).text = messageHint
        }
        dialHintView.findViewById<TextView>(ViewIds.titleFlag).text = mark.text
        dialHintView.findViewById<TextView>(ViewIds.dialPhone).text = diaText
        dialHintView.findViewById<TextView>(ViewIds.punishmentHint).visibility = View.GONE
        // continueOperate and _tag_failed below use opposite conditions, so exactly one of them
        // shows.
        dialHintView.findViewById<TextView>(ViewIds.continueOperate).visibility = if (phoneExist) View.GONE else View.VISIBLE
        // It drops the mark, while dialPhone ("Confirm") marks: it reads Cancel.
        dialHintView.findViewById<TextView>(ViewIds.continueOperate).text = fragment.getString(R.string.cancel)
        dialHintView.findViewById<TextView>(ViewIds.callLocationTip).visibility = View.GONE
        dialHintView.findViewById<TextView>(ViewIds.dialPhone).visibility = View.VISIBLE
        dialHintView.findViewById<TextView>(ViewIds._tag_failed).visibility =
            if (!phoneExist) View.GONE else View.VISIBLE
        dialHintView.findViewById<ImageView>(ViewIds.closeDialog).visibility = View.GONE
        // The unchecked cast only retypes the holder, and both listeners share the same holder
        // object.
        dialHintView.findViewById<TextView>(ViewIds.continueOperate).setOnClickListener(ClearMarkClickListener(fragment, alertDialog as Ref.ObjectRef<DialogInterface>))
        dialHintView.findViewById<TextView>(ViewIds.dialPhone).setOnClickListener(MarkConfirmClickListener(fragment, alertDialog as Ref.ObjectRef<DialogInterface>, phoneExist, mark))
        // This is set last, after every child view has been configured.
        builder.customView = dialHintView
    }
}
