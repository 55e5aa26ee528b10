/*
 * Hosts a WebView page inside a shell activity and connects it to the app. onViewPrepared builds
 * the request headers, writes the session cookies and loads the URL from the fragment arguments.
 * It then configures the settings, installs the page and chrome clients and registers two
 * JavaScript bridges. Link clicks go through shouldOverrideUrlLoading, which either routes them to
 * other screens or loads them in place with the shared extraHeaders. File-picker results come back
 * through onActivityResult into the chrome client's callbacks. A pushed child page reports back
 * under REQUEST_CODE_PAGE, which reloads this page.
 */
package com.velmebex.express.main

import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import com.velmebex.backyard.ui.LoadingDialog
import com.velmebex.camera.PhotoCapture
import com.velmebex.locale.LocaleHelper
import com.velmebex.core.util.locale.LocaleUtils
import com.velmebex.core.activity.ShellActivity
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.scheme.SchemeServiceImpl
import com.velmebex.express.web.FileUploadWebChromeClient
import com.velmebex.express.web.util.FilePathResolver
import com.velmebex.express.user.UserDataServiceFileImpl

import java.io.File
import java.util.HashMap

import kotlinx.android.synthetic.main.fragment_webview.*

import org.jetbrains.anko.cancelButton
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.okButton
import org.jetbrains.anko.support.v4.alert

/**
 * Page screen whose behaviour is driven by its arguments bundle: URL_KEY, NEW_PAGE, PAGE_NO_BACK,
 * FILE_URL, "showTitle" and "title".
 */
class WebViewFragment : LoggingFragment() {

    companion object {

        /**
         * Argument holding the start URL; its host also decides whether the session header is sent
         * on later in-place loads.
         */
        const val URL_KEY = "url_key"
        /**
         * When true, every http(s) link opens in a new shell activity instead of loading here.
         */
        const val NEW_PAGE = "new_page"
        /**
         * When true, the back button is made invisible after the NEW_PAGE rule has run.
         */
        const val PAGE_NO_BACK = "page_no_back"
        /**
         * Request code for child pages pushed from JavaScript; when one returns, this page
         * reloads.
         */
        const val REQUEST_CODE_PAGE = 112
        /**
         * Marks a screen opened to show a document link; such screens get zoom enabled.
         */
        const val FILE_URL = "fileUrl"
    }

    /**
     * Last title known for the page, from the "title" argument or the page itself; onPageFinished
     * copies it to the title bar.
     */
    private var pageTitle: String? = ""
    /**
     * Dialog shown while a page loads; each onPageStarted replaces it and each onPageFinished
     * dismisses it.
     */
    var loadingDialog: LoadingDialog? = null
    /**
     * Headers sent with in-place loads: Accept-Language and the session id, both filled in
     * onViewPrepared before the first load.
     */
    private val extraHeaders = HashMap<String, String>()

    /**
     * Assigned in setupWebClients; onActivityResult delivers file-picker results through its
     * callbacks, so it must run after setup.
     */
    private lateinit var fileUploadWebChromeClient: FileUploadWebChromeClient

    override fun getLayoutRes(): Int {
        return R.layout.fragment_webview
    }

    /**
     * Handles the result from the file upload process.
     * @param requestCode     The request code
     * @param resultCode      The result code (RESULT_OK, RESULT_CANCEL, etc...)
     * @param intent          The intent to process.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun handleFileUploadResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        //There is no selected file
        if (intent == null) {
            //Notify the file chooser there is no selected file
            (fileUploadWebChromeClient.valueCallbacks)?.onReceiveValue(null)
            fileUploadWebChromeClient.valueCallbacks = null
        }


        //There is a selected file
        if (intent != null && resultCode == Activity.RESULT_OK) {
            val dataString = intent.dataString
            val clipData = intent.clipData
            if (dataString != null) {
                // handle result
                val result: Array<Uri> = arrayOf(Uri.parse(dataString))

                //Notify the file chooser with the result Uri
                (fileUploadWebChromeClient.valueCallbacks)?.onReceiveValue(result)
                fileUploadWebChromeClient.valueCallbacks = null
            } else if (clipData != null) {
                val result: Array<Uri> = Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                (fileUploadWebChromeClient.valueCallbacks)?.onReceiveValue(result)
                fileUploadWebChromeClient.valueCallbacks = null
            }
        }

        //Any request left unanswered is notified with no selected file
        if (fileUploadWebChromeClient.valueCallbacks != null) {
            (fileUploadWebChromeClient.valueCallbacks)?.onReceiveValue(null)
            fileUploadWebChromeClient.valueCallbacks = null
        }
    }


    /**
     * Sets up cookies, scripting, storage, layout and downloads for the WebView. Zoom is turned
     * off here; FILE_URL screens turn it back on afterwards.
     */
    private fun configureWebSettings() {

        val settings: WebSettings = webView.settings
        val instance = CookieManager.getInstance()
        // Third-party cookies and mixed content can only be set per WebView from Lollipop on;
        // older versions only get the global accept-cookie switch.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            instance.setAcceptThirdPartyCookies(webView, true);
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;
        } else {
            //noinspection deprecation
            instance.setAcceptCookie(true);
        }

        settings.allowFileAccess = true;

        settings.javaScriptEnabled = true;
        // Pages are always fetched from the network and never served from the HTTP cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE;
        settings.setAppCacheEnabled(true)
        settings.domStorageEnabled = true
        settings.databaseEnabled = true

        // Enable window.open()
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setGeolocationEnabled(true)
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        settings.useWideViewPort = true;
        settings.loadWithOverviewMode = true;
        settings.loadsImagesAutomatically = true;
        settings.setSupportZoom(false);
        settings.displayZoomControls = false
        settings.pluginState = WebSettings.PluginState.ON

        // Downloads are handed to whatever app can view the URL. When no app can, the exception is
        // only printed and nothing is shown to the user.
        webView.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                try {
                    this@WebViewFragment.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        })
    }


    /**
     * Installs the page client, which routes links and shows the loading dialog, and the chrome
     * client, which handles the file chooser, location prompts, JS dialogs and titles.
     */
    private fun setupWebClients() {

        webView
            .webViewClient = object : WebViewClient() {

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Pages with an invalid certificate are not loaded
                handler?.cancel()
            }

            // Returns true when the link has been handled here. It returns the default
            // WebViewClient result only when the app-scheme handler throws, so the WebView then
            // tries the URL itself. Empty URLs are swallowed.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (TextUtils.isEmpty(url)) {
                    return true
                }
                val uri = Uri.parse(url)
                // Links with the app's own scheme go to SchemeServiceImpl instead of the web.
                if ("velmebex".equals(uri.scheme, ignoreCase = true)) {
                    try {
                        SchemeServiceImpl(this@WebViewFragment._mActivity).process(uri)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return super.shouldOverrideUrlLoading(view, url)
                    }
                } else if ("http".equals(uri.scheme, ignoreCase = true) ||
                    "https".equals(uri.scheme, ignoreCase = true)
                ) {
                    // getBoolean gives false when the key is missing, so the exception is only
                    // thrown when the fragment has no arguments at all.
                    val b = this@WebViewFragment.arguments?.getBoolean(NEW_PAGE)
                        ?: throw NullPointerException()
                    if (b) {
                        // The child screen gets NEW_PAGE set to false, so links inside it load in
                        // place instead of opening yet another screen.
                        AnkoInternals.internalStartActivity(
                            this@WebViewFragment.requireActivity(),
                            CourierShellActivity::class.java,
                            arrayOf(
                                "fragment_class_name" to WebViewFragment::class.java.canonicalName,
                                "params" to Bundle().apply {
                                    putBoolean(NEW_PAGE, false)
                                    putString(URL_KEY, url)
                                }
                            )
                        )
                    } else {
                        // The check is case-sensitive and looks at the end of the whole URL. A
                        // link like ".../a.pdf" matches, but ".../a.PDF" or ".../a.pdf?id=1" does
                        // not and loads in place.
                        if (url.endsWith(".pdf") || url.endsWith(".png")
                            || url.endsWith(".jpg") || url.endsWith(".xls") || url.endsWith(".xlsx")
                            || url.endsWith(".doc") || url.endsWith(".docx")
                            || url.endsWith(".ppt") || url.endsWith(".pptx")
                        ) {
                            // Documents open in a new ShellActivity with FILE_URL set, which gives
                            // that screen zoom.
                            AnkoInternals.internalStartActivity(
                                this@WebViewFragment.requireActivity(),
                                ShellActivity::class.java,
                                arrayOf(
                                    "fragment_class_name" to WebViewFragment::class.java.canonicalName,
                                    "params" to Bundle().apply {
                                        putString(URL_KEY, url.toString())
                                        putBoolean(FILE_URL, true)
                                    }
                                )
                            )
                        } else if (url.endsWith(".pages")) {
                            AnkoInternals.internalStartActivity(
                                this@WebViewFragment.requireActivity(),
                                ShellActivity::class.java,
                                arrayOf(
                                    "fragment_class_name" to WebViewFragment::class.java.canonicalName,
                                    "params" to Bundle().apply {
                                        putString(URL_KEY, url.toString())
                                        putBoolean(FILE_URL, true)
                                    }
                                )
                            )
                        } else {
                            // The session header only goes to the start URL's host. For example,
                            // with a start URL on host a and a link to host b, only
                            // Accept-Language is sent. With no start URL, every link loses the
                            // header.
                            val startHost = this@WebViewFragment.arguments?.getString(URL_KEY)
                                ?.let { Uri.parse(it).host }
                            if (startHost != null && startHost.equals(uri.host, ignoreCase = true)) {
                                view.loadUrl(url, extraHeaders)
                            } else {
                                view.loadUrl(url, extraHeaders.filterKeys { it != "X-FLE-SESSION-ID" })
                            }
                        }
                    }
                } else {
                    // Any other scheme is offered to the system; if no app handles it, the
                    // exception is printed and the link is still reported as handled.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }

                }
                return true
            }

            // The refresh button is disabled while a page loads. Any previous dialog is dismissed
            // before a new non-cancellable one is shown, so at most one dialog is held.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (this@WebViewFragment._mActivity == null || this@WebViewFragment._mActivity.isFinishing()) {
                    return
                }

                titleBar?.imageRight?.isEnabled =
                    false


                if (loadingDialog != null) {
                    hideProgress(loadingDialog!!)
                }

                loadingDialog = null
                loadingDialog = LoadingDialog(this@WebViewFragment._mActivity)
                loadingDialog?.setCanceledOnTouchOutside(false)
                loadingDialog?.setCancelable(false)
                loadingDialog?.show()
            }

            // The dialog is hidden before the activity check, so it is dismissed even when the
            // screen is closing; hideProgress itself skips finished activities.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (loadingDialog != null) {
                    hideProgress(loadingDialog!!)
                }
                if (this@WebViewFragment._mActivity == null || this@WebViewFragment._mActivity.isFinishing()) {
                    return
                }

                // Restores the stored title, which can be the "title" argument or the last title
                // the page reported.
                titleBar?.tvTitle?.text = pageTitle

                titleBar?.imageRight?.isEnabled = true
            }
        }

        fileUploadWebChromeClient =
            object : FileUploadWebChromeClient(this@WebViewFragment) {

                // Asks the user before giving a site location access. OK grants it, while Cancel
                // or dismissing the dialog denies it. The last argument false means the choice is
                // not remembered.
                override fun onGeolocationPermissionsShowPrompt(
                    origin: String,
                    callback: GeolocationPermissions.Callback
                ) {
                    alert("$origin wants to use your location", "") {
                        okButton { callback.invoke(origin, true, false) }
                        cancelButton { callback.invoke(origin, false, false) }
                        onCancelled { callback.invoke(origin, false, false) }
                    }.show()
                    super.onGeolocationPermissionsShowPrompt(origin, callback)
                }

                // JavaScript alert() calls are cancelled and reported as handled, so no alert
                // dialog ever appears.
                override fun onJsAlert(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    //so that won't show the js alert panel.
                    result?.cancel()
                    val isFinishing = this@WebViewFragment._mActivity.isFinishing
                    if (!isFinishing) {
                    }
                    return true
                }


                // While the activity is finishing, confirm() is cancelled. Otherwise returning
                // false lets the WebView show its own confirm dialog.
                override fun onJsConfirm(
                    view: WebView?,
                    url: String?,
                    message: String?,
                    result: JsResult?
                ): Boolean {
                    val isFinishing = this@WebViewFragment._mActivity.isFinishing
                    if (isFinishing) {
                        result?.cancel()
                        return true
                    }

                    return false
                }


                // The title is stored even when the activity is finishing, but the title bar is
                // only updated while the activity is alive.
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                    pageTitle = title
                    if (this@WebViewFragment._mActivity == null || this@WebViewFragment._mActivity.isFinishing()) {
                        return
                    }

                    titleBar?.tvTitle?.text =
                        pageTitle
                }
            }
        webView.setWebChromeClient(
            fileUploadWebChromeClient
        )
    }

    /**
     * Dismisses the dialog only when it is showing and its activity is neither finishing nor
     * destroyed. A dialog whose base context is not an activity is always dismissed.
     */
    private fun hideProgress(loading: Dialog) {
        if (null != loading && loading.isShowing) {
            val baseContext = (loading.context as ContextWrapper).baseContext
            if (baseContext is Activity) {
                val finishing = baseContext.isFinishing
                if (!finishing && !baseContext.isDestroyed) {
                    loading.dismiss()
                }
            } else {
                loading.dismiss()
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A pushed child page has closed, so this page is reloaded to pick up any changes.
        if (requestCode == REQUEST_CODE_PAGE) {
            webView?.reload()
        } else {
            val uri = data?.data
            //Determine the file request code coming from the chrome client
            if (requestCode == FileUploadWebChromeClient.REQUEST_CODE_LOLIPOP) {
                //Handling Higher than Android 5.0 result record
                handleFileUploadResult(requestCode, resultCode, data)
            } else if (requestCode == FileUploadWebChromeClient.RESULT_CODE_ICE_CREAM) {
                if (uri == null) {
                    (fileUploadWebChromeClient.valueCallback)?.onReceiveValue(null)
                    fileUploadWebChromeClient.valueCallback = null
                    return
                }
                //On 4.4 the returned uri is resolved to a file path first.
                if (Build.VERSION.SDK_INT === Build.VERSION_CODES.KITKAT) {
                    (fileUploadWebChromeClient.valueCallback)?.onReceiveValue(
                        Uri.fromFile(
                            File(
                                FilePathResolver.getPath(
                                    _mActivity.applicationContext, uri
                                )
                            )
                        )
                    )
                } else {
                    (fileUploadWebChromeClient.valueCallback)?.onReceiveValue(uri)
                }
                // The callback is cleared once it has been answered, so the next chooser request
                // starts fresh.
                fileUploadWebChromeClient.valueCallback = null
            } else if (requestCode == 164) {
                //The camera's photo is the selected file
                val photoPath = PhotoCapture.currentPhotoPath
                handleFileUploadResult(requestCode, resultCode,
                    photoPath?.let { Intent().setData(Uri.fromFile(File(it))) })
            }
        }
    }

    /**
     * The WebView is destroyed before the loading dialog is closed, so no page callbacks arrive
     * after teardown.
     */
    override fun onDestroy() {
        webView?.destroy()
        var loadingDialog = loadingDialog
        if (loadingDialog != null) {
            hideProgress(loadingDialog)
        }
        super.onDestroy()
    }


    /**
     * The page reloads each time the fragment is shown again, for example after switching tabs.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            webView.reload()
        }
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    /**
     * On Lollipop and later, cookies are flushed to storage on resume; older versions start the
     * sync manager instead.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onResume() {
        webView.onResume()
        super.onResume()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync()
        } else {
            CookieManager.getInstance().flush()
        }
    }

    /**
     * Double-tapping this screen's tab reloads the page.
     */
    override fun onTabDoubleClick() {
        super.onTabDoubleClick()
        webView.reload()
    }

    /**
     * Headers and cookies are set before the first loadUrl, so the first request already carries
     * the session and language.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        extraHeaders["Accept-Language"] =
            LocaleUtils.localeToBcp47Language(LocaleHelper.getLocal())
        val sessionid = UserDataServiceFileImpl.getInstance().getUserInfo()?.sessionid ?: ""
        // X-FLE-SESSION-ID for URL Header
        extraHeaders["X-FLE-SESSION-ID"] = sessionid
        syncSessionCookies()

        arguments?.getString(URL_KEY)?.let {
            webView.loadUrl(it, extraHeaders)
        }

        // The title bar is shown unless "showTitle" is explicitly false; with no arguments at all
        // it stays visible.
        titleBar.visibility =
            if (arguments?.getBoolean("showTitle", true) != false) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // getBoolean gives false for a missing key, so the back button appears on every screen
        // with arguments unless NEW_PAGE is true. PAGE_NO_BACK runs after this and can still hide
        // it.
        if (arguments?.getBoolean(NEW_PAGE) == false) {
            titleBar.back.visibility = View.VISIBLE
        }

        arguments?.getBoolean(PAGE_NO_BACK)?.takeIf { it }?.let {
            titleBar.back.visibility = View.INVISIBLE
        }
        arguments?.getString("title")?.let {
            titleBar.tvTitle.text = it
            pageTitle = it
        }

        // Back first walks the WebView history; only at the first page does it close the screen.
        titleBar.back.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    this@WebViewFragment._mActivity.onBackPressed()
                }
            }
        })

        // Refresh reloads the page and disables the button until onPageFinished turns it back on.
        titleBar.imageRight.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                webView.reload()
                titleBar?.imageRight?.isEnabled =
                    false
            }
        })

        configureWebSettings()
        setupWebClients()
        // Bridge exposed to pages as "velmebex". Bridge methods are called off the main thread, so
        // the back press is posted to the UI thread.
        webView.addJavascriptInterface(object {

            @JavascriptInterface
            fun goBack() {
                this@WebViewFragment._mActivity.window.decorView.post(object : Runnable {
                    override fun run() {
                        this@WebViewFragment._mActivity.onBackPressed()
                    }
                })
            }
        }, "velmebex")


        // Bridge exposed to pages as "FLEJSBridge". Every call that touches the views or the
        // activity is moved onto the UI thread first.
        webView.addJavascriptInterface(object {

            @JavascriptInterface
            fun fle_backToRootPage(rootUrl: String?) {
                webView.post(object : Runnable {
                    override fun run() {
                        while (webView.canGoBack()) {
                            webView.goBack()
                        }
                        webView.clearHistory()
                        if (!rootUrl.isNullOrEmpty()) {
                            webView.loadUrl(rootUrl)
                        }
                    }
                })
            }

            @JavascriptInterface
            fun fle_closePage() {
                this@WebViewFragment._mActivity.runOnUiThread {
                    this@WebViewFragment._mActivity.onBackPressed()
                }
            }

            @JavascriptInterface
            fun fle_pushNewWebview(url: String) {
                startActivityForResult(
                    AnkoInternals.createIntent(
                        this@WebViewFragment.requireActivity(),
                        CourierShellActivity::class.java,
                        arrayOf(
                            "fragment_class_name" to WebViewFragment::class.java.canonicalName,
                            "params" to Bundle().apply {
                                putString(URL_KEY, url)
                            }
                        )
                    ), REQUEST_CODE_PAGE
                )
            }

            @JavascriptInterface
            fun fle_closeThisWindow() {
                this@WebViewFragment._mActivity.runOnUiThread {
                    this@WebViewFragment._mActivity.onBackPressed()
                }
            }

            @JavascriptInterface
            fun fle_reloadPage() {
                webView.post { webView?.reload() }
            }

            @JavascriptInterface
            fun fle_refreshTitle(title: String) {
                this@WebViewFragment._mActivity.runOnUiThread {
                    titleBar?.tvTitle?.text = title
                }
            }

        }, "FLEJSBridge")

        // Runs after configureWebSettings, so it overrides the zoom switches that were turned off
        // there.
        arguments?.getBoolean(FILE_URL)?.takeIf { it }?.let {
            webView.settings.setSupportZoom(true)
            webView.settings.setBuiltInZoomControls(true)
        }
    }

    /**
     * Loads a URL with only the Accept-Language header and no session header, and hides the title
     * bar. It needs the view to exist.
     */
    public fun setUrl(string: String) {
        titleBar.visibility = View.GONE
        webView.loadUrl(
            string, mapOf(
                "Accept-Language" to LocaleUtils.localeToBcp47Language(
                    LocaleHelper.getLocal()
                )
            )
        )
    }


    /**
     * Does nothing when no user is stored or the session id is null. Otherwise it writes the
     * session, language and zone cookies for each listed domain and then asks the sync manager to
     * persist them.
     */
    private fun syncSessionCookies() {
        val userData = UserDataServiceFileImpl.getInstance().getUserInfo()
        userData?.sessionid?.let { sessionid ->
            val lang = LocaleHelper.getLocal().language
            val cookieDomain = "domain=.courier.example"
            val cookieDomain2 = "domain=.imwork.net"
            val cookieDomain3 = "domain=192.168.0.222"
            val cookieDomain4 = "domain=192.168.0.230"
            val cookieManager =
                CookieManager.getInstance()
            if (cookieManager != null) {
                cookieManager.setCookie("courier.example", "FLE-SESSION-ID=$sessionid; $cookieDomain")
                cookieManager.setCookie("imwork.net", "FLE-SESSION-ID=$sessionid; $cookieDomain2")
                cookieManager.setCookie("192.168.0.222", "FLE-SESSION-ID=$sessionid; $cookieDomain3")
                cookieManager.setCookie("192.168.0.230", "FLE-SESSION-ID=$sessionid; $cookieDomain4")

                cookieManager.setCookie("courier.example", "Accept-Language=$lang; $cookieDomain")
                cookieManager.setCookie("imwork.net", "Accept-Language=$lang; $cookieDomain2")
                cookieManager.setCookie("192.168.0.222", "Accept-Language=$lang; $cookieDomain3")
                cookieManager.setCookie("192.168.0.230", "Accept-Language=$lang; $cookieDomain4")

                cookieManager.setCookie("courier.example", "CURRENT_ZONE=+07:00; $cookieDomain")
                cookieManager.setCookie("imwork.net", "CURRENT_ZONE=+07:00; $cookieDomain2")
                cookieManager.setCookie("192.168.0.230", "CURRENT_ZONE=+07:00; $cookieDomain4")

                CookieSyncManager.createInstance(_mActivity.applicationContext)
                CookieSyncManager.getInstance().sync()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
