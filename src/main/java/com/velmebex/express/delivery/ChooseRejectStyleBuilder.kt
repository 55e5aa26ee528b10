/*
 * Fills an Anko alert builder with a custom view for choosing how a rejection happened: cancel,
 * face to face, or by phone. The caller keeps the built dialog in a Ref.ObjectRef so these click
 * handlers can dismiss it once the ref is filled; while it is null, dismiss does nothing. Face to
 * face opens the reject reason page with type 1 straight away. Phone first runs has10SecondContact
 * on the recent pno, then opens type 2 or shows a toast.
 */
package com.velmebex.express.delivery

import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.R
import com.velmebex.widget.dialog.LoadingDialog
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

class ChooseRejectStyleBuilder(
    private val fragment: DeliveryTagFragment,
    private val alertDialog: Ref.ObjectRef<DialogInterface?>,
    private val markText: String
) : (AlertBuilder<out DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        // Cancelling by back press or an outside tap resets the choice, just like the cancel
        // button.
        builder.onCancelled {
            fragment.clearChoose()
        }
        val rejectMethodView = LayoutInflater.from(fragment.context).inflate(R.layout.reject_style_view, null)
        rejectMethodView.findViewById<TextView>(R.id.cancelChoose).setOnClickListener {
            fragment.clearChoose()
            alertDialog.element?.dismiss()
        }
        //face to face rejection
        rejectMethodView.findViewById<TextView>(R.id.faceRejectType).setOnClickListener {
            fragment.startRejectReasonPage(1, markText)
            fragment.clearChoose()
            alertDialog.element?.dismiss()
        }
        //phone rejection
        rejectMethodView.findViewById<TextView>(R.id.phoneRejectType).setOnClickListener {
            fragment.run {
                // The check suspends, so it runs in the fragment's lifecycle scope and waits until
                // the lifecycle is at least CREATED.
                lifecycleScope.launchWhenCreated {
                    val progressDialog = LoadingDialog(fragment.requireActivity())
                    progressDialog.setCancelable(false)
                    progressDialog.show()
                    val pno = mDeliveryData.recent_pno
                    val timedOut =  has10SecondContact(pno)
                    progressDialog.dismiss()
                    // A true result lets the phone rejection go ahead and closes the dialog; false
                    // leaves the dialog open and shows the not-contacted toast.
                    if (timedOut)  {
                        fragment.startRejectReasonPage(2, markText)
                        fragment.clearChoose()
                        alertDialog.element?.dismiss()
                    }else{
                        Toast.makeText(
                                fragment.requireActivity(),
                                R.string.phoneRejectNotContact,
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            }
        }

        // The inflated view replaces the builder's default content, and its handlers fire only
        // after the dialog is shown.
        builder.customView = rejectMethodView
    }
}
