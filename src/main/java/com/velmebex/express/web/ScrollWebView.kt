package com.velmebex.express.web

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that reports scrolling to an [OnScrollChangeListener]: whether the page is at its top,
 * at its end, or somewhere between. WebViewFragment uses the end to enable its "read" button.
 */
open class ScrollWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {

    interface OnScrollChangeListener {
        fun onPageTop(l: Int, t: Int, oldl: Int, oldt: Int)
        fun onPageEnd(l: Int, t: Int, oldl: Int, oldt: Int)
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    private var scrollListener: ScrollWebView.OnScrollChangeListener? = null

    fun setOnScrollChangeListener(listener: ScrollWebView.OnScrollChangeListener?) {
        scrollListener = listener
    }

    /** Height of the whole page content in pixels, at the current scale. */
    @Suppress("DEPRECATION")
    fun computHeight(): Int = (contentHeight * scale).toInt()

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        val listener = scrollListener ?: return
        when {
            computHeight() - (height + t) <= 1 -> listener.onPageEnd(l, t, oldl, oldt)
            t == 0 -> listener.onPageTop(l, t, oldl, oldt)
            else -> listener.onScrollChanged(l, t, oldl, oldt)
        }
    }
}
