package com.velmebex.express.web

import com.velmebex.core.activity.BaseActivity

/**
 * A screen that shows one web page: it hosts a [WebViewFragment] as its root, set up from the
 * extras [WEB_PARAM_URL], [WEB_PARAM_TITLETEXT] and [WEB_PARAM_OVERRIDEINNEWPAGE].
 */
open class FlashWebActivity : BaseActivity() {

    companion object {
        const val WEB_PARAM_URL = "web_param_url"
        const val WEB_PARAM_TITLETEXT = "web_param_titletext"
        const val WEB_PARAM_OVERRIDEINNEWPAGE = "web_param_overrideinnewpage"
    }

    override fun setRootFragment(): WebViewFragment {
        return WebViewFragment().apply {
            url = intent.getStringExtra(WEB_PARAM_URL) ?: ""
            titleText = intent.getStringExtra(WEB_PARAM_TITLETEXT) ?: ""
            overrideInNewPage = intent.getBooleanExtra(WEB_PARAM_OVERRIDEINNEWPAGE, false)
        }
    }
}
