package com.velmebex.express.delivery.basetag

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velmebex.app.res.AppResourceIds.LayoutRes
import com.velmebex.app.res.AppResourceIds.StringRes
import com.velmebex.app.res.AppResourceIds.ViewIds
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.util.DateUtils2
import com.velmebex.widget.dialog.HintDialog
import kotlin.comparisons.compareValues
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import retrofit2.Retrofit
import retrofit2.t.a.a_2

abstract class BaseTagFragment {

    /**
     * No-op listener for hint dialogs where neither button needs extra handling.
     */
    class EmptyDialogClickCallback : HintDialog.ButtonClickListener {
        override fun leftClick() {
        }

        override fun rightClick() {
        }
    }

    /**
     * Init block for an AlertBuilder that shows the chosen mark's second-step dialog; alertDialog
     * is filled by the caller after the dialog is shown.
     */
    class EmptySecondDialog(private val fragment: BaseTagFragment,
                            private val mark: ConfigItem,
                            private val alertDialog: Ref.ObjectRef<DialogInterface?>,
                            private val callback: () -> Unit) : (AlertBuilder<DialogInterface>) -> Unit {
        override fun invoke(builder: AlertBuilder<DialogInterface>) {
            // Back or outside-tap cancellation clears the chosen mark without submitting.
            builder.onCancelled {
                fragment.clearChoose()
            }

            val dialHintView = LayoutInflater.from(fragment.context).inflate(
                    LayoutRes.empty_dial_view, null)

            dialHintView.findViewById<TextView>(ViewIds.titleFlag).apply {
                text = mark.text
            }

            dialHintView.findViewById<TextView>(ViewIds.punishmentHint).apply {
                visibility = if (mark.id == 74L) View.GONE else View.VISIBLE
            }

            if (mark.id == 74L) {
                dialHintView.findViewById<TextView>(ViewIds.punishmentHint).apply {
                    visibility = View.GONE
                }
                dialHintView.findViewById<TextView>(ViewIds.continueOperate).apply {
                    text = fragment.getString(StringRes.continueOperate)
                }

            }

            dialHintView.findViewById<TextView>(ViewIds.continueOperate).setOnClickListener(ConfirmClickListener(this))
            dialHintView.findViewById<TextView>(ViewIds.dialPhone).setOnClickListener(CallbackClickListener(this))

            dialHintView.findViewById<ImageView>(ViewIds.closeDialog).setOnClickListener(CloseDialogClickListener(dialHintView))
            builder.customView = dialHintView
        }


        class ConfirmClickListener(private val dialog: EmptySecondDialog) : View.OnClickListener {
            override fun onClick(v: View?) {
                // The Ref may still hold null if clicked before the caller stores the dialog;
                // dismiss is then skipped.
                dialog.alertDialog.element?.dismiss()
                dialog.fragment.clearChoose()
                // Choice is cleared before judgeSubmit runs.
                dialog.fragment.judgeSubmit()
            }
        }

        class CallbackClickListener(private val dialog: EmptySecondDialog) : View.OnClickListener {
            override fun onClick(v: View?) {
                // Callback runs before the dialog is dismissed.
                dialog.callback.invoke()
                dialog.alertDialog.element?.dismiss()
            }
        }

        class CloseDialogClickListener(private val dialHintView: View) : View.OnClickListener {
            override fun onClick(v: View?) {
                // Closing goes through the continue button, so the close icon also dismisses,
                // clears the choice and submits.
                dialHintView.findViewById<TextView>(ViewIds.continueOperate).performClick()
            }
        }
    }


    // Orders contacts by start_time, newest first
    class StartTimeComparator<T> : java.util.Comparator<T> {
        /**
         * Arguments are swapped for descending order; compareValues puts null start_time last.
         * Non-ContactItem elements throw ClassCastException.
         */
        override fun compare(src: T, dest: T): Int = compareValues((dest as ContactItem).start_time, (src as ContactItem).start_time)
    }


    private  fun addressErrorEnableLocalCallHistory(pno: String) =
        DeliveryHelper.deliveryService.queryItemsByPno(pno)

    private  fun changeTimeEnableLocalCallHistory(pno: String) =
        //时间戳
        DeliveryHelper.deliveryService.queryItems(DateUtils2.getTodayMilles() / 1000, pno)

    private fun getDeliveryPhoneContactLocalCallHistory(pno: String) =
        DeliveryHelper.deliveryService.queryItemsByPno(pno)

    private fun getDeliveryPhoneContactDetailLocalCallHistory(pno: String) =
        DeliveryHelper.deliveryService.queryItemsByPno(pno)

    private suspend fun requestIsEmpty(phone:String):Boolean? {
        // A new Retrofit instance is built per call on the shared OkHttp client, so the call URL
        // is read each time.
        val data = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(a_2.create())
            .baseUrl(fetchCallUrl()).build()
            .create(DeliverTaskService::class.java)
            .getIsEmpty(phone).awaitFlashResponse()
       // Null when the response or its data is null.
       return data?.data
    }
}
