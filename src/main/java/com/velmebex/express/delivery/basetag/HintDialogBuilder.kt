/*
 * Fills an Anko alert builder with a custom view showing a configuration mark's text, a hint
 * message, a dial label and an optional punishment hint, then attaches click listeners to the
 * view's controls. The instance is applied as a function to the builder. The same dialog Ref is
 * handed to the continue, call and close listeners, while cancelling goes to a listener that takes
 * only the fragment.
 */
package com.velmebex.express.delivery.basetag

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velmebex.express.courier.R
import com.velmebex.express.configuration.data.ConfigItem
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

internal class HintDialogBuilder(
    private val fragment: BaseTagFragment,
    private val mark: ConfigItem,
    private val messageHint: String,
    private val diaText: String,
    private val punishmentHint: String?, private val alertDialog: Ref.ObjectRef<DialogInterface?>
) :
    (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(it: AlertBuilder<out DialogInterface>) {
        with(it) {
            // Cancelling, such as a back press or touch outside, goes here and not to the close
            // icon's listener.
            onCancelled(
                DismissClearChooseListener(fragment)
            )

            // With a null parent the view stays detached until it becomes the builder's
            // customView.
            val view =
                LayoutInflater.from(fragment.context).inflate(
                    R.layout.hint_dial_view,
                    null
                )
            view.findViewById<TextView>(R.id.titleFlag).run { text = mark.text }

            view.findViewById<TextView>(R.id.operateHint).run { text = messageHint }

            view.findViewById<TextView>(R.id.dialPhone).run { text =diaText }
            // A null hint keeps whatever text the layout gives this view, and its visibility is
            // still set below.
            if (punishmentHint != null) {
                view.findViewById<TextView>(R.id.punishmentHint).run {
                    text = punishmentHint
                }
            }

            view.findViewById<TextView>(R.id.punishmentHint).run {
                // For mark 74 the view is hidden, so text set above is not shown, and any other id
                // shows it.
                visibility = if (mark.id == 74L) View.GONE else View.VISIBLE
            }

            // Mark 74 hides the punishment hint and relabels the continue button
            if (mark.id == 74L) {
                view.findViewById<TextView>(R.id.punishmentHint).run {
                    visibility = View.GONE
                }

                view.findViewById<TextView>(R.id.continueOperate).run {
                    text = fragment.getString(R.string.continueOperate)
                }
            }


            view.findViewById<TextView>(R.id.continueOperate).apply {

                setOnClickListener(
                    MarkItemClickListener(fragment, mark, alertDialog)
                )
            }

            view.findViewById<TextView>(R.id.dialPhone).apply {

                setOnClickListener(CallClickListener(fragment, alertDialog))

            }

            view.findViewById<ImageView>(R.id.closeDialog).setOnClickListener(
                ClearFlowSelectionListener(fragment, alertDialog)
            )
            // Set last, so the dialog gets the view with every text and listener already in place.
            customView = view
        }
    }
}
