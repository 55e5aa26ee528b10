/*
 * Shows a web page in a WebView inside a tab fragment and connects it to native features.
 * onViewPrepared copies the public fields into a WebMetaData and loads a WebConfig named in the
 * app's manifest metadata. It then applies that config's settings and cookie injectors, sets up
 * the title bar, the WebViewClient, the chrome client and the JavaScript bridge, and finally loads
 * url. Links go through shouldOverrideUrlLoading, which routes mail, phone, scan, intercepted, web
 * and intent links. Scanner, file chooser and camera results come back through onActivityResult or
 * onFragmentResult and reach either the page, as JavaScript calls, or the chrome client's pending
 * file callbacks.
 */
package com.velmebex.express.web

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.velmebex.camera.PhotoCapture
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.locale.LocaleHelper
import com.velmebex.core.util.locale.LocaleUtils
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.web.config.DefaultWebConfig
import com.velmebex.express.web.config.WebConfig
import com.velmebex.express.web.cookie.CookieInjector
import com.velmebex.express.web.intercept.UrlInterceptor
import com.velmebex.express.web.intercept.WebMetaData
import com.velmebex.express.web.jsbridge.DefaultJsBridge
import com.velmebex.express.web.jsbridge.JsBridge
import com.velmebex.express.web.location.LocationUpload
import com.velmebex.express.web.util.FilePathResolver
import com.velmebex.ui.media.ImageDownloader
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.gson.Gson
import org.jetbrains.anko.cancelButton
import org.jetbrains.anko.okButton
import org.jetbrains.anko.support.v4.alert
import org.jetbrains.anko.support.v4.longToast
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.toast
import org.json.JSONObject
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions
import java.io.File

/**
 * PermissionsDispatcher reads these annotations and supplies the downloadImageWithPermissionCheck
 * call and the two-argument onRequestPermissionsResult used below, so downloadImage runs only once
 * storage permission is granted.
 */
@RuntimePermissions
open class WebViewFragment : BaseTabFragment() {
	companion object {
		/**
		 * Key under which the scanner returns the scanned text, read both as an Intent extra and
		 * as a Bundle entry.
		 */
		const val SCAN_RESULT_KEY = "key_scan_result"

		/**
		 * A scan result is accepted only when the request code and the result code both match this
		 * pair.
		 */
		val REQ_CODE_SCAN = 33582
		val RES_CODE_SCAN = 59568
	}

	/**
	 * Address loaded by loadWebContent, so it must be set before the view is prepared; on restore
	 * it is replaced by the saved URL, or by empty when none was saved.
	 */
	var url: String = ""
	/**
	 * These flags are copied into WebMetaData in onViewPrepared, so changing them afterwards does
	 * not reach the metadata that the injector and interceptor received.
	 */
	var titleVisible = true
	var withTitleBack = true
	var titleText: String = ""
	/**
	 * Has effect only when titleText is non-empty: each title the page reports is then overwritten
	 * again with titleText.
	 */
	var customWindowTitle = false

	/**
	 * Assigned in initWebViewClient; onActivityResult, resetFileCallbacks and fle_cameraType read
	 * it, and they throw if they run before it is assigned.
	 */
	private lateinit var fileUploadWebChromeClient: FileUploadWebChromeClient
	/**
	 * When true, http and https links open FlashWebActivity instead of loading in this WebView.
	 */
	var overrideInNewPage = false
	var zoomable = false
	/**
	 * One-shot flag set by fle_clearStackToStart; the next doUpdateVisitedHistory clears the back
	 * stack and resets it to false.
	 */
	var mNeedClearHistory = false
	/**
	 * Label for the optional right title button; mRightTextCall is a URL for a new fragment, or a
	 * JavaScript snippet when mRightTextOnclickCustom is true.
	 */
	var mRightText: String? = null
	var mRightTextCall: String? = null
	var mRightTextOnclickCustom = false

	/**
	 * Invoked with the WebView each time the fragment becomes visible.
	 */
	private var onVisibleCallback: ((WebView) -> Unit)? = null
	/**
	 * Fallback title written back in onPageFinished whenever the title view is empty.
	 */
	private var pageTitle: String? = ""
	/**
	 * Starts as DefaultJsBridge and is replaced in loadWebConfig; it also starts the camera scan.
	 */
	private var webSettingInjector: JsBridge = DefaultJsBridge
	/**
	 * Both stay null until loadWebConfig; null means no URL interception and no injected cookies.
	 */
	private var schemaIntercepter: UrlInterceptor? = null
	private var cookieInjector: CookieInjector? = null



	/**
	 * Built at the start of onViewPrepared and passed to the settings injector and the URL
	 * interceptor.
	 */
	private lateinit var webMetadata: WebMetaData


	override fun getLayoutRes(): Int {
		return R.layout.fragment_velmebex_web_layout
	}

	/**
	 * Saves the WebView's current URL, which can differ from url after navigation; it is null when
	 * the view is already gone.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		val url = view?.findViewById<ScrollWebView>(R.id.webView)?.url
		outState.putString("url", url)
		super.onSaveInstanceState(outState)
	}


	/**
	 * Taking the saved URL into url makes loadWebContent reopen the page shown at save time
	 * instead of the initial address.
	 */
	override fun onViewStateRestored(savedInstanceState: Bundle?) {
		savedInstanceState?.let {
			url = it.getString("url") ?: ""
		}
		super.onViewStateRestored(savedInstanceState)
	}

	/**
	 * Order matters: the metadata must exist before the injector reads it, the config must be
	 * loaded before injecting, and cookies are cleared before the configured ones are injected.
	 * The clients and bridge are attached before the first load, so that load is already handled
	 * by them.
	 */
	override fun onViewPrepared(rootView: View?, savedInstanceState: Bundle?) {
		webMetadata =  WebMetaData(titleVisible, withTitleBack, titleText, overrideInNewPage, zoomable)
		loadWebConfig()

		webSettingInjector.injectSetting(requireView().findViewById(R.id.webView), webMetadata)
		clearCookies(_mActivity)
		cookieInjector?.injectCookies(requireView().findViewById<ScrollWebView>(R.id.webView))

		initViews(requireView().findViewById(R.id.webView))
		initWebViewClient(requireView().findViewById(R.id.webView))
		initJavaScriptInterface(requireView().findViewById(R.id.webView))
		loadWebContent()
	}


	/**
	 * Destroys the WebView together with the view hierarchy so it does not outlive it.
	 */
	override fun onDestroyView() {
		view?.findViewById<ScrollWebView>(R.id.webView)?.destroy()
		super.onDestroyView()
	}

	/**
	 * Removes the pending single location update so the listener cannot call sendLocation after
	 * destruction; any exception from removeUpdates is only printed.
	 */
	@SuppressLint("MissingPermission")
	override fun onDestroy() {
		try {
			locationManager?.let {
				it.removeUpdates(locationListener)
				locationManager = null
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
		super.onDestroy()
	}

	override fun onPause() {
		super.onPause()
		// Pauses the WebView's timers and scripts while the fragment is not in the foreground.
		requireView().findViewById<ScrollWebView>(R.id.webView).onPause()
	}

	/**
	 * Writes in-memory cookies to persistent storage on resume, using CookieSyncManager before
	 * Lollipop and CookieManager.flush from Lollipop on.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	override fun onResume() {
		requireView().findViewById<ScrollWebView>(R.id.webView).onResume()
		super.onResume()
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().startSync()
		} else {
			CookieManager.getInstance().flush()
		}
	}

	override fun onSupportVisible() {
		super.onSupportVisible()
		onVisibleCallback?.invoke(requireView().findViewById<ScrollWebView>(R.id.webView))
	}

	/**
	 * A double tap on the tab reloads the current page.
	 */
	override fun onTabDoubleClick() {
		super.onTabDoubleClick()
		requireView().findViewById<ScrollWebView>(R.id.webView).reload()
	}

	/**
	 * While the read-to-end buttons are configured, back is consumed by returning true, so the
	 * user has to leave through those buttons.
	 */
	override fun onBackPressedSupport(): Boolean {
		return if (!toFinishReadingMessage.isNullOrEmpty() || !finishedReadingMessage.isNullOrEmpty()) {
			//do nothing
			true
		} else {
			super.onBackPressedSupport()
		}
	}

	/**
	 * The back arrow is shown only when withTitleBack is set and no read-to-end message is
	 * configured; onPageFinished may show it again later.
	 */
	open fun initViews(webView: ScrollWebView) {
		requireView().findViewById<View>(R.id.webTitleBar).visibility = if (titleVisible) View.VISIBLE else View.GONE
		requireView().findViewById<TextView>(R.id.iv_back).visibility = if (withTitleBack && toFinishReadingMessage.isNullOrEmpty() && finishedReadingMessage.isNullOrEmpty()) View.VISIBLE else View.INVISIBLE
		if (titleText.isNotEmpty()) {
			requireView().findViewById<TextView>(R.id.tv_title).text = titleText
			pageTitle = titleText
		}

		// Each action button is hidden when its message is null or empty, so it stays invisible
		// unless its interface method was called.
		requireView().findViewById<Button>(R.id._reject).text = cancelMessage
		requireView().findViewById<Button>(R.id._reject).visibility = if (cancelMessage.isNullOrEmpty()) View.GONE else View.VISIBLE

		requireView().findViewById<Button>(R.id._accept).text = toFinishReadingMessage
		requireView().findViewById<Button>(R.id._accept).visibility = if (toFinishReadingMessage.isNullOrEmpty()) View.GONE else View.VISIBLE

		requireView().findViewById<Button>(R.id._accept).setOnClickListener {
			finishReadingMessageCall?.invoke(it)
		}

		requireView().findViewById<Button>(R.id._reject).setOnClickListener {
			cancelMessageCall?.invoke(it)
		}

		// Back first walks the WebView history, then pops to a previous fragment if there is one,
		// and otherwise finishes the activity.
		requireView().findViewById<TextView>(R.id.iv_back).setOnClickListener {
			if (webView.canGoBack()) {
				webView.goBack()
			} else if (preFragment != null) {
				pop()
			} else {
				_mActivity.finish()
			}
		}

		requireView().findViewById<ImageView>(R.id.refresh).setOnClickListener {
			webView.reload()
		}

		// Only the page-end event acts; it goes to onPageEndCall, which enables the accept button.
		webView.setOnScrollChangeListener(object : ScrollWebView.OnScrollChangeListener {
			override fun onPageTop(l: Int, t: Int, oldl: Int, oldt: Int) {
			}

			override fun onPageEnd(l: Int, t: Int, oldl: Int, oldt: Int) {
				onPageEndCall(l, t, oldl, oldt)
			}

			override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
			}

		})

		// The default mode opens mRightTextCall as a new WebViewFragment and hides refresh; the
		// custom mode runs mRightTextCall as JavaScript in this page and keeps refresh visible.
		if (!mRightText.isNullOrEmpty()) {
			if (!mRightTextOnclickCustom) {
				requireView().findViewById<TextView>(R.id._right_text).text = mRightText
				requireView().findViewById<TextView>(R.id._right_text).visibility = View.VISIBLE
				requireView().findViewById<ImageView>(R.id.refresh).visibility = View.GONE
				requireView().findViewById<TextView>(R.id._right_text).setOnClickListener {
					//Open a new webview initial page
					val callback = mRightTextCall
					val fragment = WebViewFragment().apply {
						// A null target becomes an empty url for the new fragment.
						url = callback ?: ""
					}
					start(fragment)
				}
			} else {
				requireView().findViewById<TextView>(R.id._right_text).text = mRightText
				requireView().findViewById<TextView>(R.id._right_text).visibility = View.VISIBLE
				requireView().findViewById<ImageView>(R.id.refresh).visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id._right_text).setOnClickListener {
					view?.findViewById<ScrollWebView>(R.id.webView)?.loadUrl("javascript:$mRightTextCall")
				}
			}
		}
	}

	/**
	 * Sends the app's chosen locale as a BCP 47 Accept-Language header instead of relying on the
	 * system language.
	 */
	open fun loadWebContent() {
		requireView().findViewById<ScrollWebView>(R.id.webView).loadUrl(url, emptyMap<String, String>() + ("Accept-Language" to LocaleUtils.localeToBcp47Language(LocaleHelper.getLocal())))
	}

	/**
	 * CookieManager is a process-wide singleton, so this clears cookies for every WebView in the
	 * app; the null callback means completion is not reported. createInstance is needed before
	 * CookieSyncManager.getInstance is used in onResume on old versions.
	 */
	@Suppress("DEPRECATION")
	private fun clearCookies(context: Context) {
		CookieSyncManager.createInstance(context)
		val cookieManager = CookieManager.getInstance()
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.removeAllCookies(null)
		} else {
			cookieManager.removeAllCookie()
		}
	}

	open fun initWebViewClient(webView: ScrollWebView) {
		webView.webViewClient = object : WebViewClient() {

			// Set in onPageStarted to whether the WebView's URL at that moment begins with data:.
			var preWebIsLocalData = false

			override fun onPageFinished(view: WebView?, url: String?) {
				super.onPageFinished(view, url)
				// Returns early when the activity is finishing or the title view no longer exists,
				// because the view lookups below would fail.
				if (_mActivity == null || _mActivity.isFinishing || this@WebViewFragment.view?.findViewById<TextView>(R.id.tv_title) == null) return

				if (this@WebViewFragment.view?.findViewById<TextView>(R.id.tv_title)?.text.toString().isEmpty()) {
					this@WebViewFragment.view?.findViewById<TextView>(R.id.tv_title)?.text = pageTitle
				}
				this@WebViewFragment.view?.findViewById<ProgressBar>(R.id.progress_bar)?.apply { visibility = View.GONE }
				// When a data: page follows another data: page, history is cleared so back does
				// not step through the locally loaded pages.
				if (preWebIsLocalData && url != null && url.startsWith("data:")) {
					webView.clearHistory()
				}

				// After each load the back arrow is shown if it was requested or the WebView has
				// history to go back to.
				requireView().findViewById<TextView>(R.id.iv_back).visibility = if (withTitleBack || webView.canGoBack()) View.VISIBLE else View.INVISIBLE
				// Re-checks the read-to-end state each time a page finishes loading.
				resetWebViewHeight()
			}

			// Clearing happens here because the new page's entry already exists at this point, so
			// it is left as the only entry in the history.
			override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
				super.doUpdateVisitedHistory(view, url, isReload)
				if (mNeedClearHistory) {
					view?.clearHistory()
					mNeedClearHistory = false
				}
			}

			// The old and the new onReceivedError overloads both hide the progress bar, so it is
			// hidden whichever overload the WebView version calls.
			override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
				super.onReceivedError(view, errorCode, description, failingUrl)
				this@WebViewFragment.view?.findViewById<ProgressBar>(R.id.progress_bar)?.apply { visibility = View.GONE }
			}

			override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
				super.onReceivedHttpError(view, request, errorResponse)
				this@WebViewFragment.view?.findViewById<ProgressBar>(R.id.progress_bar)?.apply { visibility = View.GONE }
			}

			override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
				super.onPageStarted(view, url, favicon)
				this@WebViewFragment.view?.findViewById<ProgressBar>(R.id.progress_bar)?.apply { visibility = View.VISIBLE }

				preWebIsLocalData = webView.url?.startsWith("data:") == true
			}

			override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
				super.onReceivedError(view, request, error)
				this@WebViewFragment.view?.findViewById<ProgressBar>(R.id.progress_bar)?.apply { visibility = View.GONE }
			}

			// While the title bar exists, the user chooses in a dialog: OK proceeds with the load
			// and Cancel cancels it. Without the view the call falls back to the default handling,
			// which cancels.
			override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
				if (this@WebViewFragment.view?.findViewById<View>(R.id.webTitleBar) != null) {
					alert(getString(R.string.notification_error_ssl_cert_invalid)) {
						okButton { handler?.proceed() }
						cancelButton { handler?.cancel() }
					}.show()
				} else {
					super.onReceivedSslError(view, handler, error)
				}
			}

			// Returning true means the fragment handled the link itself; an empty URL is consumed
			// and nothing is loaded.
			override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
				if (url.isNullOrEmpty()) return true

				// mailto and tel links are handed to an outside app through ACTION_VIEW.
				if (url.startsWith("mailto:") || url.startsWith("tel:")) {
					val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
					startActivity(intent)
					return true
				}
				val uri = Uri.parse(url)
				// A URL beginning with this scan prefix starts the camera scan; its result returns
				// through onActivityResult or onFragmentResult.
				if (uri.toString().startsWith("velmebex://fe/page?scan")) {
					webSettingInjector.startCameraScan(this@WebViewFragment, _mActivity)
					return true
				}
				// The configured interceptor is asked first, so it can claim any scheme, including
				// http.
				return if (schemaIntercepter?.shouldInterceptUrl(uri) == true) {
					schemaIntercepter?.interceptUrl(_mActivity, uri, view, webMetadata)
					true
				} else if ("http".equals(uri.scheme, ignoreCase = true) || "https".equals(uri.scheme, ignoreCase = true)) {
					if (overrideInNewPage) {
						startActivity<FlashWebActivity>(FlashWebActivity.WEB_PARAM_OVERRIDEINNEWPAGE to overrideInNewPage, FlashWebActivity.WEB_PARAM_URL to url)
					} else {
						// In-page navigation goes through loadUrl again so the Accept-Language
						// header is sent on every page, not only the first.
						view.loadUrl(url, emptyMap<String, String>() + ("Accept-Language" to LocaleUtils.localeToBcp47Language(LocaleHelper.getLocal())))
					}
					return true
				} else if ("intent".equals(uri.scheme, ignoreCase = true)) {
					/**
					* Android Intent URIs(intent: URIs) allow an Intent to be constructed from a compact string. The string can then be parsed into a Intent object that you can use the same way as any other Intent. This is useful when passing intents through HTML as URLs.
					* This format is best used when you won't know whether the target application is installed when the link is followed. The short link will open the target activity if the application is installed, or if not, redirect the user to an application installation screen (such as an app page in Google Play).
					*/

					FirebaseDynamicLinks.getInstance().getDynamicLink(uri)
							.addOnCanceledListener { }
					// The intent URI is resolved as a dynamic link. On success its deep link loads
					// in this WebView; on failure the browser_fallback_url extra is loaded if
					// present. The method returns true at once because the result arrives
					// asynchronously.
					FirebaseDynamicLinks.getInstance().getDynamicLink(Intent.getIntent(uri.toString()))
							.addOnCompleteListener { task ->
								if (task.isSuccessful) {
									task.result?.link?.let { view.loadUrl(it.toString()) }
								}
							}
							.addOnFailureListener {
								val fallbackUrl = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url")
								if (!fallbackUrl.isNullOrEmpty()) {
									view.loadUrl(fallbackUrl)
								}
							}
					true
				} else {
					// All other schemes are left to the default WebViewClient handling.
					super.shouldOverrideUrlLoading(view, url)
				}
			}
		}

		fileUploadWebChromeClient = object : FileUploadWebChromeClient(this@WebViewFragment) {
			// Each answer is passed with retain false, so the origin is asked again the next time
			// it requests location.
			override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
				alert("$origin wants to use your location", "") {
					okButton { callback.invoke(origin, true, false) }
					cancelButton { callback.invoke(origin, false, false) }
					onCancelled { callback.invoke(origin, false, false) }
				}.show()
				super.onGeolocationPermissionsShowPrompt(origin, callback)
			}

			// Stops when the activity is finishing or the progress bar is gone; at 100 the bar is
			// hidden and set back to 0 so the next load starts from empty.
			override fun onProgressChanged(view: WebView?, newProgress: Int) {
				if (_mActivity.isFinishing) return
				if (this@WebViewFragment.view?.findViewById<ProgressBar>(R.id.progress_bar) == null) {
					return
				}

				requireView().findViewById<ProgressBar>(R.id.progress_bar).apply { progress = newProgress }
				if (newProgress == 100) {
					requireView().findViewById<ProgressBar>(R.id.progress_bar).apply {
						visibility = View.GONE
						progress = 0
					}
				}
				super.onProgressChanged(view, newProgress)
			}

			override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
				result?.cancel()

				if (_mActivity.isFinishing) return true

				alert(message ?: "", "") {
					okButton { result?.confirm() }
				}.show()

				return true
			}

			// When the activity is finishing, the confirm is cancelled so the page's confirm call
			// returns false instead of waiting; returning true suppresses the WebView's own
			// dialog.
			override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
				if (_mActivity.isFinishing) {
					result?.cancel()
					return true
				}

				alert(message ?: "", "") {
					okButton { result?.confirm() }
					cancelButton { result?.cancel() }
				}.show()

				return true
			}

			// Without a fixed titleText the page's title is shown and stored in pageTitle; with
			// one, the page title is replaced by titleText only when customWindowTitle is set.
			override fun onReceivedTitle(view: WebView?, title: String?) {
				super.onReceivedTitle(view, title)
				if (_mActivity == null || _mActivity.isFinishing) {
					return
				}
				if (titleText.isEmpty()) {
					pageTitle = title
					this@WebViewFragment.view?.findViewById<TextView>(R.id.tv_title)?.text = pageTitle
				} else if (customWindowTitle) {
					this@WebViewFragment.view?.findViewById<TextView>(R.id.tv_title)?.text = titleText
				}
			}
		}
		webView.webChromeClient = fileUploadWebChromeClient
	}

	/**
	 * The object is exposed to page scripts as FLEJSBridge. WebView calls these methods on a
	 * background thread, which is why the UI work below is posted with runOnUiThread.
	 */
	open fun initJavaScriptInterface(webView: ScrollWebView) {
		webView.addJavascriptInterface(object : Any() {
			@JavascriptInterface
			fun fle_closePage() {
				if (_mActivity == null || _mActivity.isFinishing) {
					return
				}
				// isFinishing is checked again inside the posted block because the activity can
				// start finishing between posting and running.
				_mActivity.runOnUiThread { _mActivity.takeIf { !it.isFinishing }?.onBackPressed() }
			}

			@JavascriptInterface
			fun fle_closeThisWindow() {
				if (_mActivity == null || _mActivity.isFinishing) {
					return
				}
				_mActivity.runOnUiThread { _mActivity?.takeIf { !it.isFinishing }?.onBackPressed() }
			}

			@JavascriptInterface
			fun fle_finishPage() {
				if (_mActivity == null || _mActivity.isFinishing) {
					return
				}
				_mActivity.runOnUiThread { _mActivity?.takeIf { !it.isFinishing }?.finish() }
			}

			@JavascriptInterface
			fun fle_refreshBadge() {
				if (_mActivity == null || _mActivity.isFinishing) {
					return
				}
				// Sends a bare broadcast with this action string and no extras.
				val intent = Intent("com_velmebex_express_web_message_num")
				_mActivity.sendBroadcast(intent)
			}

			@JavascriptInterface
			fun fle_pushNewWebview(url: String) {
				if (_mActivity == null || _mActivity.isFinishing) {
					return
				}
				this@WebViewFragment._mActivity.runOnUiThread {
					startActivity<FlashWebActivity>(FlashWebActivity.WEB_PARAM_OVERRIDEINNEWPAGE to overrideInNewPage, FlashWebActivity.WEB_PARAM_URL to url)
				}
			}

			@JavascriptInterface
			fun fle_refreshTitle(title: String) {
				if (_mActivity == null || _mActivity.isFinishing) {
					return
				}
				_mActivity.runOnUiThread {
					view?.findViewById<TextView>(R.id.tv_title)?.text = title
				}
			}

			@JavascriptInterface
			fun fle_clearStackToStart(vararg urls: String) {
				_mActivity.runOnUiThread {
					for ((i, url) in urls.withIndex()) {
						webView.loadUrl(url)
						if (i == 0) {
							mNeedClearHistory = true
						}
					}
				}
			}

			@JavascriptInterface
			fun fle_setMessageButtonEnabled() {
				// setNextButtonEnabled is empty here and exists for subclasses.
				_mActivity.runOnUiThread { setNextButtonEnabled() }
			}

			@JavascriptInterface
			fun fle_reloadPage() {
				if (_mActivity == null || _mActivity.isFinishing) {
					return
				}
				_mActivity.runOnUiThread {
					// Reloads by clicking the refresh icon, whose listener calls webView.reload.
					view?.findViewById<ImageView>(R.id.refresh)?.performClick()
				}
			}

			@JavascriptInterface
			fun fle_setCodEnabled(enableCod: Boolean) {
				if (_mActivity == null || _mActivity.isFinishing) {
					return
				}
				// Returns RESULT_OK with the boolean cod_enable extra to the caller, then finishes
				// the activity.
				_mActivity.setResult(Activity.RESULT_OK, Intent().apply {
					putExtra("cod_enable", enableCod)
				})
				_mActivity.takeIf { !it.isFinishing }?.finish()
			}

			@JavascriptInterface
			fun fle_backToRootPage(url: String?) {
				if (_mActivity == null || _mActivity.isFinishing) {
					return
				}
				_mActivity.runOnUiThread {
					while (webView?.canGoBack() == true) {
						webView?.goBack()
					}
					// A non-empty url is loaded with the history cleared; a null or empty one just
					// reloads the current page.
					if (!url.isNullOrEmpty()) {
						webView?.clearHistory()
						webView?.loadUrl(url)
					} else {
						webView?.reload()
					}
				}
			}

			@JavascriptInterface
			fun fle_cameraType(cameraType: Int) {
				if (_mActivity == null || _mActivity.isFinishing) {
					return
				}
				// The value 1 limits the file chooser to the camera; any other value lifts that
				// limit.
				fileUploadWebChromeClient.onlyCameraAllowed = cameraType == 1
			}

			@JavascriptInterface
			fun fle_location() {
				_mActivity.runOnUiThread {
					// The position does not come back from this call: it arrives later through
					// locationListener and sendLocation.
					getLocation()
				}
			}

			@JavascriptInterface
			fun fle_saveImages(vararg imageUrls: String) {
				if (_mActivity == null || _mActivity.isFinishing) {
					return
				}
				for (image in imageUrls) {
					// Each image is requested separately through the permission check, so the
					// storage prompt can appear before the first download.
					downloadImageWithPermissionCheck(image)
				}
			}
		}, "FLEJSBridge")
	}

	/**
	 * Same action as the bridge method of this name, for callers inside the app.
	 */
	open fun fle_reloadPage() {
		if (_mActivity == null || _mActivity.isFinishing) {
			return
		}
		_mActivity.runOnUiThread {
			view?.findViewById<ImageView>(R.id.refresh)?.performClick()
		}
	}

	@SuppressLint("MissingPermission")
	fun getLocation() {
		if (locationManager == null) {
			locationManager = ExpressApplication.instance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
		}

		val provider = locationManager?.getBestProvider(createCriteria(), true)?.toString() ?: ""
		locationProvider = if (TextUtils.isEmpty(provider)) "gps" else provider
		val location = locationManager?.getLastKnownLocation(locationProvider)

		if (location != null) {
			locationManager!!.requestSingleUpdate(locationProvider, locationListener, null)
		} else {
			locationProvider = "network"
			locationManager!!.requestSingleUpdate(locationProvider, locationListener, null)
		}
	}

	/**
	 * Converts the coordinates to JSON with Gson and passes them, inside single quotes, to the
	 * page's getLocal function.
	 */
	private fun sendLocation(location: Location) {
		val point = LocationUpload(location.latitude, location.longitude)
		val gson = Gson()
		val locationJsonString = gson.toJson(point)
		val url = "javascript:getLocal('$locationJsonString')"
		view?.findViewById<WebView>(R.id.webView)?.loadUrl(url)
	}

	/**
	 * Runs when the user scrolls to the end of the page: the accept button switches to the
	 * finished text and becomes enabled. Subclasses may override it.
	 */
	open fun onPageEndCall(l: Int, t: Int, oldl: Int, oldt: Int) {
		requireView().findViewById<Button>(R.id._accept).text = finishedReadingMessage
		requireView().findViewById<Button>(R.id._accept).isEnabled = true
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		var results: Array<Uri>? = null
		if (requestCode == REQ_CODE_SCAN && resultCode == RES_CODE_SCAN) {
			// A scan without data still answers the pending file callbacks, so the chooser is not
			// left waiting.
			if (intent == null) {
				resetFileCallbacks()
				return
			} else {
				intent.getStringExtra(SCAN_RESULT_KEY)?.let {
					toast(it)
					// Quote the scanned text so it stays a single JavaScript string argument
					val url = "javascript:scanResult(${JSONObject.quote(it)})"
					requireView().findViewById<ScrollWebView>(R.id.webView).loadUrl(url)
				}
			}
		} else if (requestCode == FileUploadWebChromeClient.REQUEST_CODE_LOLIPOP || requestCode == FileUploadWebChromeClient.RESULT_CODE_ICE_CREAM) {
			if (null == intent?.data) {
				resetFileCallbacks()
				return
			}
			// The array callback receives the raw content URI, while the single callback receives
			// a URI built from a resolved file path.
			val dataUri = intent.data!!
			fileUploadWebChromeClient.valueCallbacks?.let {
				results = arrayOf(Uri.parse(intent.dataString))
				it.onReceiveValue(results)
			}
			// Each callback is cleared right after use so a later result cannot reach it twice.
			fileUploadWebChromeClient.valueCallbacks = null
			val sdk = android.os.Build.VERSION.SDK_INT
			// On KitKat the path comes from getRealPathFromURI; on other versions it comes from
			// getPath.
			if (sdk == android.os.Build.VERSION_CODES.KITKAT) {
				fileUploadWebChromeClient.valueCallback?.let {
					it.onReceiveValue(Uri.fromFile(File(FilePathResolver.getRealPathFromURI(_mActivity.applicationContext, dataUri))))
				}
			} else {
				fileUploadWebChromeClient.valueCallback?.let {
					it.onReceiveValue(Uri.parse(FilePathResolver.getPath(_mActivity.applicationContext, dataUri)))
				}
			}

			fileUploadWebChromeClient.valueCallback = null
		} else if (requestCode == 164 && resultCode == Activity.RESULT_OK) {
			if (PhotoCapture.currentPhotoPath == null) {
				return
			}

			// The photo file path stored by PhotoCapture is given to whichever of the two
			// callbacks is pending.
			val dataUri = Uri.fromFile(File(PhotoCapture.currentPhotoPath))
			fileUploadWebChromeClient.valueCallbacks?.let {
				results = arrayOf(dataUri)
				it.onReceiveValue(results)
			}
			fileUploadWebChromeClient.valueCallbacks = null
			if (fileUploadWebChromeClient.valueCallback != null) {
				fileUploadWebChromeClient.valueCallback?.onReceiveValue(dataUri)
			}
			fileUploadWebChromeClient.valueCallback = null
		} else if (requestCode == 164) {
			resetFileCallbacks()
		}
		fileUploadWebChromeClient.mImageChoosePop?.popDismiss()
		super.onActivityResult(requestCode, resultCode, intent)
	}

	/**
	 * Handles the same scan result when the scanner was started as a fragment rather than an
	 * activity.
	 */
	override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
		super.onFragmentResult(requestCode, resultCode, data)
		if (requestCode == REQ_CODE_SCAN && resultCode == RES_CODE_SCAN) {
			data?.getString(SCAN_RESULT_KEY)?.let {
				// Quote the scanned text so it stays a single JavaScript string argument
				val url = "javascript:scanResult(${JSONObject.quote(it)})"
				requireView().findViewById<ScrollWebView>(R.id.webView).loadUrl(url)
			}
		}
	}

	@SuppressLint("NeedOnRequestPermissionsResult")
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		onRequestPermissionsResult(requestCode, grantResults)
	}

	/**
	 * The WebView's file chooser expects an answer, even a null one, for every pending callback;
	 * otherwise the page's file input stays waiting.
	 */
	private fun resetFileCallbacks() {
		fileUploadWebChromeClient.valueCallbacks?.onReceiveValue(null)
		fileUploadWebChromeClient.valueCallbacks = null
		fileUploadWebChromeClient.valueCallback?.onReceiveValue(null)
		fileUploadWebChromeClient.valueCallback = null
	}

	/**
	 * Hook for subclasses, called from the bridge on the UI thread.
	 */
	open fun setNextButtonEnabled() {

	}

	/**
	 * Runs only when read-to-end is configured. After 50 ms it compares the content height from
	 * computHeight with the view height: when the content fits, the accept button is enabled with
	 * the finished text; otherwise it is disabled until onPageEndCall runs. For example, content
	 * 800 high in a view 1000 high is enabled at once.
	 */
	open fun resetWebViewHeight() {
		if (finishReadingMessageCall != null || !finishedReadingMessage.isNullOrEmpty()) {
			requireView().findViewById<ScrollWebView>(R.id.webView).postDelayed({
				if (!isDetached && _mActivity != null && _mActivity.isFinishing.not()) {
					if (view?.findViewById<ScrollWebView>(R.id.webView) != null) {
						if (requireView().findViewById<ScrollWebView>(R.id.webView).computHeight() <= requireView().findViewById<WebView>(R.id.webView).height) {
							requireView().findViewById<Button>(R.id._accept).text = finishedReadingMessage
							requireView().findViewById<Button>(R.id._accept).isEnabled = true
						} else {
							requireView().findViewById<Button>(R.id._accept).isEnabled = false
							requireView().findViewById<Button>(R.id._accept).text = toFinishReadingMessage
						}
						requireView().findViewById<Button>(R.id._accept).visibility = View.VISIBLE
					}
				}
			}, 50)

		}
	}

	/**
	 * Must be called before the view is prepared, because initViews reads these values. By default
	 * accept finishes the activity; passing null makes the button do nothing.
	 */
	fun finishReadingInterface(toFinishReadingMessage: String, finishedReadingMessage: String, finishReadingMessageCall: ((View) -> Unit)? = { _mActivity.finish() }) {
		this.toFinishReadingMessage = toFinishReadingMessage
		this.finishedReadingMessage = finishedReadingMessage
		this.finishReadingMessageCall = finishReadingMessageCall
	}

	/**
	 * Like finishReadingInterface, it must be called before initViews; the default cancel action
	 * finishes the activity.
	 */
	fun cancelMessageInterface(cancelMessage: String, cancelMessageCall: ((View) -> Unit)? = { _mActivity.finish() }) {
		this.cancelMessage = cancelMessage
		this.cancelMessageCall = cancelMessageCall
	}

	/**
	 * Read only in initViews, so it must be set before the view is prepared.
	 */
	fun rightTextInterface(rightText: String?, rightCallBack: String?) {
		mRightText = rightText
		mRightTextCall = rightCallBack
	}

	/**
	 * The callback runs on every onSupportVisible, not only the first.
	 */
	fun setOnVisibleCallback(onVisibleCallback: ((WebView) -> Unit)?) {
		this.onVisibleCallback = onVisibleCallback
	}

	/**
	 * Non-empty messages switch on the read-to-end mode, which blocks back, hides the back arrow
	 * and controls the accept button.
	 */
	protected var finishReadingMessageCall: ((View) -> Unit)? = null
	protected var toFinishReadingMessage: String? = null
	protected var finishedReadingMessage: String? = null

	var cancelMessage: String? = null
	var cancelMessageCall: ((View) -> Unit)? = null

	/**
	 * Provider chosen by the most recent getLocation call.
	 */
	private var locationProvider: String = "gps"
	private var locationManager: LocationManager? = null
	/**
	 * A fix is sent to the page only while the WebView still exists; status and provider changes
	 * are ignored.
	 */
	private val locationListener: LocationListener = object : LocationListener {
		override fun onLocationChanged(location: Location?) {
			if (location != null && view?.findViewById<ScrollWebView>(R.id.webView) != null) {
				sendLocation(location)
			}
		}

		override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

		}

		override fun onProviderEnabled(provider: String?) {

		}

		override fun onProviderDisabled(provider: String?) {

		}
	}


	/**
	 * Prefers fine accuracy and low power; getBestProvider may relax these when no enabled
	 * provider matches them.
	 */
	private fun createCriteria(): Criteria {
		val criteria = Criteria()
		criteria.accuracy = Criteria.ACCURACY_FINE
		criteria.powerRequirement = Criteria.POWER_LOW
		return criteria
	}


	/**
	 * The WebConfig class is named by the com.velmebex.webSettings.CONFIG manifest metadata entry
	 * and is created by reflection through its no-argument constructor; DefaultWebConfig is used
	 * when the entry is missing or empty. A class that cannot be found or is not a WebConfig
	 * throws here, inside onViewPrepared.
	 */
	private fun loadWebConfig() {
		val className = _mActivity.packageManager.getApplicationInfo(_mActivity.packageName, PackageManager.GET_META_DATA).metaData
				.getString("com.velmebex.webSettings.CONFIG")
		var webConfig: WebConfig
		if (className.isNullOrEmpty()) {
			webConfig = DefaultWebConfig
		} else {
			webConfig = Class.forName(className).newInstance() as WebConfig
		}
		webSettingInjector = webConfig.webSettingInjector()
		cookieInjector = webConfig.cookieInjector()
		schemaIntercepter = webConfig.schemaIntercepter()
	}

	@NeedsPermission(value = [Manifest.permission.WRITE_EXTERNAL_STORAGE])
	fun downloadImage(imageUrl: String) {
		ImageDownloader().downloadUrl(_mActivity, imageUrl)
	}

	@OnPermissionDenied(value = [Manifest.permission.WRITE_EXTERNAL_STORAGE])
	fun onStoragePermissionDenied() {

	}

	@OnNeverAskAgain(value = [Manifest.permission.WRITE_EXTERNAL_STORAGE])
	fun onStoragePermissionNeverAsk() {
		longToast("external storage is required")
	}

}
