/*
 * Shows a title-less dialog that embeds a web page fragment with the freight insurance agreement,
 * in Chinese or Thai depending on the device locale. onCreate picks the dialog theme, onCreateView
 * inflates the layout, and onStart widens the window to 95% of the screen width. onViewCreated
 * finds the web fragment in the hosting activity, hands it the page address and wires the
 * acknowledge button to dismiss the dialog. The webViewFragment field links onViewCreated to
 * onDismiss, which removes that same fragment from the activity again.
 */
package com.velmebex.express.freight

import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import com.velmebex.express.courier.R
import com.velmebex.express.web.WebViewFragment
import com.velmebex.express.courier.R.id as ViewIds
import me.yokeyword.fragmentation.SupportActivity
import java.util.Locale

class FreightInsuranceDialog : DialogFragment() {
    /**
     * Set in onViewCreated and read in onDismiss; it stays null if the dialog is dismissed before
     * its view exists, and onDismiss then removes nothing.
     */
    private var webViewFragment: WebViewFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth)
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent, so the root's layout params are not applied; the window size
        // comes from onStart instead.
        return inflater!!.inflate(R.layout.dialog_freight,null)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Detach the embedded web page fragment from the hosting activity
        webViewFragment?.let { fragment ->
            (fragment.activity as? SupportActivity)?.supportFragmentManager?.beginTransaction()
                ?.remove(fragment)?.commit()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.let { dialog ->
            val displayMetrics = DisplayMetrics()
            // The width is recomputed from the activity's display on each start, e.g. a 1080 px
            // wide screen gives a 1026 px wide dialog.
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            dialog.window?.let {
                // 95% of the screen width, height wraps the content
                it.setLayout((displayMetrics.widthPixels * 0.95).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog!!.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // Looked up in the activity's fragment manager rather than the dialog's, which is why
        // onDismiss removes it through that activity.
        webViewFragment = (activity as SupportActivity).supportFragmentManager.findFragmentById(R.id._fragment) as WebViewFragment
        val arguments = Bundle()
        // Agreement page language: Chinese for a Chinese locale, Thai otherwise
        val currentLanguage = when (Locale.getDefault().language) {
            "zh" -> "zh"
            else -> "th"
        }
        var url = "https://www.shipping.example/$currentLanguage/freight-insurance-agreement/"
        // The address is handed over twice: under the "url_key" argument here and through the url
        // property below.
        arguments.putString("url_key", url)

        webViewFragment!!.arguments = arguments
        webViewFragment?.let { fragment ->
            val currentLanguage = when (Locale.getDefault().language) {
                "zh" -> "zh"
                else -> "th"
            }
            val url = "https://www.shipping.example/$currentLanguage/freight-insurance-agreement/"
            fragment.url = url
        }
        // The button is disabled before dismissing so that a second quick tap does not trigger
        // another dismiss.
        this.view!!.findViewById<Button>(ViewIds._i_known).setOnClickListener {
            this@FreightInsuranceDialog.view!!.findViewById<Button>(ViewIds._i_known).isEnabled = false
            dismiss()

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
