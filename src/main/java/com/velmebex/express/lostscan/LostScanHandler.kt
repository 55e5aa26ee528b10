/*
 * Handles server code 100336 by showing a warning dialog when the current top activity is a
 * SupportActivity. The message joins two string resources, with the second one wrapped in a red
 * font tag and rendered as HTML. The dialog's only labelled button opens PickupActivity and names
 * QuickInputNumberFragment as the fragment to show. The method returns false on every path.
 */
package com.velmebex.express.lostscan

import android.text.Html
import android.view.View
import android.widget.TextView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.net.SpecifiedNetHandler
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.QuickInputNumberFragment
import com.velmebex.express.update.R
import com.velmebex.widget.dialog.HintDialog
import me.yokeyword.fragmentation.SupportActivity
import okhttp3.Request
import org.jetbrains.anko.startActivity

/**
 * 丢失快件，未扫描揽件的包裹，提示先去扫描揽件
 */
class LostScanHandler : SpecifiedNetHandler {
    override val handleCode: Int
        get() = 100336
    override suspend fun handle(code: Int, message: String?, request: Request): Boolean {
        ExpressApplication.instance().mTopActivity.let {
            if (it is SupportActivity) {
                val mHintDialog = HintDialog(it)
                // The strings are concatenated before Html.fromHtml, so any markup inside either
                // resource is parsed as well.
                mHintDialog.hintView.findViewById<TextView>(R.id.hint_message).text = Html.fromHtml(mHintDialog.context
                        .getString(R.string.this_pack_not_pick_up) +
                        "<font color='red'>" +
                        mHintDialog.context.getString(R.string.this_pack_not_pick_up_tips) + "</font>")
                mHintDialog.hintView.findViewById<TextView>(R.id._title).visibility = View.VISIBLE
                mHintDialog.hintView.findViewById<TextView>(R.id._title)
                        .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.waring, 0, 0)
                // 继续揽件
                val continueMsg = mHintDialog.context.getString(R.string.to_pickup)
                // The second label is empty, and the navigation sits in leftClick rather than
                // rightClick.
                mHintDialog.setButtonMessage(continueMsg, "")
                mHintDialog.setListener(object : HintDialog.ButtonClickListener {
                    override fun rightClick() {
                    }

                    override fun leftClick() {
                        // Anko's startActivity passes the fragment class's canonical name as the
                        // extra fragment_class_name.
                        it.startActivity<PickupActivity>(Pair("fragment_class_name",
                                QuickInputNumberFragment::class.java.canonicalName))
                    }
                })
                mHintDialog.hintCancelView()
                mHintDialog.show()
                return false
            }
            // A top activity that is not a SupportActivity gets no dialog.
            return false
        }
    }
}
