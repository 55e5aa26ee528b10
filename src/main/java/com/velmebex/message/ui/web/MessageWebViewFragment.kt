/*
 * Shows one message's HTML in a web view and steps through a chain of follow-up messages. The
 * reject button's tag holds the id to load next. It starts as messageId, loadWebContent fetches
 * that id through the message service, and bindData renders the result and replaces the tag with
 * next_msg_id. An empty tag stops further loading. The finish-reading callback then closes the
 * activity instead. The stored webContentData drives the accept button's label and enabled state,
 * and must_submit == 1 keeps the button disabled until setNextButtonEnabled clears it.
 */
package com.velmebex.message.ui.web

import android.app.Activity
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.express.web.ScrollWebView
import com.velmebex.express.web.WebViewFragment
import com.velmebex.message.R
import com.velmebex.message.data.WebContentData
import com.velmebex.message.helper.stampToDate
import com.velmebex.message.helper.MessageServiceImplHelper

class MessageWebViewFragment : WebViewFragment() {
    override fun getLayoutRes(): Int
        = R.layout.fragment_velmebex_message_web_layout

    var messageId: String? = null


    /**
     * Last message passed to bindData. While it is null, acceptLabel returns the close text,
     * because next_msg_id then counts as empty.
     */
    private var webContentData: WebContentData? = null

    override fun initViews(webView: ScrollWebView) {
        super.initViews(webView)
        // A null messageId becomes an empty tag, so loadWebContent fetches nothing.
        requireView().findViewById<Button>(R.id._reject).setTag(messageId ?: "")

        finishReadingMessageCall = {
            if (TextUtils.isEmpty(requireView().findViewById<Button>(R.id._reject).getTag().toString())) {
                _mActivity.finish()
            } else {
                loadWebContent()
            }
        }
    }

    override fun loadWebContent() {
        if (TextUtils.isEmpty(requireView().findViewById<Button>(R.id._reject).getTag().toString())) {
            return
        }
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        // Waits until the lifecycle is at least CREATED. A null result only hides the progress
        // bar.
        lifecycleScope.launchWhenCreated {
            val messageService = MessageServiceImplHelper.messageService
            messageService.loadMessageDetail(
                this@MessageWebViewFragment,
                requireView().findViewById<Button>(R.id._reject).getTag().toString()
            )?.let { bindData(it) }
                ?: run { view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE }
        }

    }

    private fun bindData(data: WebContentData) {
        webContentData = data

        // The data is stored even when the view is already gone, so later button logic still sees
        // it.
        view?.findViewById<TextView>(R.id._title) ?: return

        requireView().findViewById<TextView>(R.id._title).setText(data.title)
        requireView().findViewById<TextView>(R.id._time)
            .setText(stampToDate(data.push_time))

        if (data.must_submit == 1) {
            requireView().findViewById<Button>(R.id._accept).setText(data.foot_text.toString())
            requireView().findViewById<Button>(R.id._accept).setEnabled(false)

        }

        // The content goes in as base64 of its UTF-8 bytes, which matches the charset and the
        // "base64" encoding passed alongside it.
        requireView().findViewById<ScrollWebView>(R.id.webView).loadDataWithBaseURL(
            "data:text/html",
            Base64.encodeToString(
                data.content!!.toByteArray(Charsets.UTF_8),
                Base64.NO_PADDING
            ),
            "text/html; charset=UTF-8",
            "base64",
            "data:text/html"
        )
        // Advances the chain: the next load fetches next_msg_id, and an empty value ends it.
        requireView().findViewById<Button>(R.id._reject).setTag(data.next_msg_id)

        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
    }


    // 内容刷新
    override fun resetWebViewHeight() {

        requireView().findViewById<ScrollWebView>(R.id.webView).post {
            // Zooms out at most 11 times (0..10) and stops as soon as no further zoom-out is
            // possible.
            for (i in 0..10) {
                if (view?.findViewById<ScrollWebView>(R.id.webView)?.canZoomOut() == true)
                    view?.findViewById<ScrollWebView>(R.id.webView)?.zoomOut()
                else break
            }
        }


        if (TextUtils.isEmpty(finishedReadingMessage)) {
            return
        }
        view?.findViewById<ScrollWebView>(R.id.webView)?.let {
            // After 50 ms, skips the update if the fragment is detached or the activity is missing
            // or finishing.
            it.postDelayed({
                if (isDetached || _mActivity == null) {
                    return@postDelayed
                }
                if (_mActivity.isFinishing)
                    return@postDelayed

                val mustSubmit = webContentData?.must_submit == 1

                // For example, content 800 px tall in a 1000 px view needs no scrolling, so the
                // button is enabled with acceptLabel. Content 1200 px tall leaves it disabled with
                // the read-to-finish text.
                if (mustSubmit) {
                    requireView().findViewById<Button>(R.id._accept)
                        .setText(webContentData?.foot_text.toString())
                    requireView().findViewById<Button>(R.id._accept).isEnabled = false
                } else {
                    // 内容无需滚动即可读完时直接启用按钮
                    if (view?.findViewById<ScrollWebView>(R.id.webView)
                            ?.computHeight()!! <= requireView().findViewById<ScrollWebView>(R.id.webView).height
                    ) {
                        requireView().findViewById<Button>(R.id._accept).setText(acceptLabel())

                        requireView().findViewById<Button>(R.id._accept).isEnabled = true
                    } else {
                        requireView().findViewById<Button>(R.id._accept).isEnabled = false

                        requireView().findViewById<Button>(R.id._accept)
                            .setText(toFinishReadingMessage)
                    }
                }
                requireView().findViewById<Button>(R.id._accept).visibility = View.VISIBLE
            }, 50)

        }

    }

    override fun setNextButtonEnabled() {
        // Clearing must_submit lets later onPageEndCall and resetWebViewHeight calls enable the
        // button too.
        webContentData?.must_submit = 0
        view?.findViewById<Button>(R.id._accept)?.setText(acceptLabel())
        view?.findViewById<Button>(R.id._accept)?.isEnabled = true
    }

    /**
     * Category "33" gives foot_text, or an empty label when that is null. Category "5" gives
     * closeText when next_msg_id is empty and next_tips otherwise.
     */
    private fun acceptLabel() =
        if (webContentData?.category == "0" || webContentData?.category == "33") {
            webContentData?.foot_text ?: ""
        } else if (TextUtils.isEmpty(webContentData?.next_msg_id)) {
            getString(R.string.closeText)
        } else {
            getString(R.string.next_tips)
        }

    /**
     * Sets the default label first. While must_submit is 1, a non-empty foot_text overrides it and
     * the button stays disabled.
     */
    override fun onPageEndCall(l: Int, t: Int, oldl: Int, oldt: Int) {
        requireView().findViewById<Button>(R.id._accept).setText(acceptLabel())

        if (webContentData?.must_submit == 1) {
            if (!TextUtils.isEmpty(webContentData?.foot_text)) {
                requireView().findViewById<Button>(R.id._accept).setText(webContentData?.foot_text)
            }
            requireView().findViewById<Button>(R.id._accept).setEnabled(false)
        } else {
            requireView().findViewById<Button>(R.id._accept).setEnabled(true)
        }

    }


    override fun onBackPressedSupport(): Boolean {

        // Reports RESULT_OK to the caller before the default back handling runs.
        setFragmentResult(Activity.RESULT_OK, null)
        return super.onBackPressedSupport()
    }
}
