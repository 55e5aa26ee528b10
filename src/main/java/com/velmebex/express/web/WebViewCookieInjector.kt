/*
 * Writes cookies into the shared WebView cookie store for the logged-in user: a session cookie, an
 * Accept-Language cookie and a fixed time-zone cookie for each host. It does nothing when there is
 * no user info or no session id. Debuggable builds also send the session cookie to the extra
 * hosts.
 */
package com.velmebex.express.web

import android.content.pm.ApplicationInfo
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView
import com.velmebex.locale.LocaleHelper
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.web.cookie.CookieInjector

object WebViewCookieInjector : CookieInjector {
    override fun injectCookies(webView: WebView) {
        val userDataService = UserDataServiceFileImpl.instance
        userDataService.userInfo?.let {
            val sessionid = it.sessionid
            if (sessionid != null) {
                // Only the language code is used, so a locale such as en_US gives "en" with no
                // region.
                val language = LocaleHelper.getLocal().language
                CookieManager.getInstance()?.let {
                    it.setCookie("courier.example", "FLE-SESSION-ID=$sessionid; domain=.courier.example")
                    // FLAG_DEBUGGABLE is set only in debuggable builds, so only there do the extra
                    // hosts get the session cookie; the language and zone cookies below are set in
                    // every build.
                    if ((webView.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        it.setCookie("imwork.net", "FLE-SESSION-ID=$sessionid; domain=.imwork.net")
                        it.setCookie("192.168.0.222", "FLE-SESSION-ID=$sessionid; domain=192.168.0.222")
                        it.setCookie("192.168.0.230", "FLE-SESSION-ID=$sessionid; domain=192.168.0.230")
                    }

                    it.setCookie("courier.example", "Accept-Language=$language; domain=.courier.example")
                    it.setCookie("imwork.net", "Accept-Language=$language; domain=.imwork.net")
                    it.setCookie("192.168.0.222", "Accept-Language=$language; domain=192.168.0.222")
                    it.setCookie("192.168.0.230", "Accept-Language=$language; domain=192.168.0.230")

                    // The zone is the fixed value +07:00, not read from the device.
                    it.setCookie("courier.example", "CURRENT_ZONE=+07:00; domain=.courier.example")
                    it.setCookie("imwork.net", "CURRENT_ZONE=+07:00; domain=.imwork.net")
                    it.setCookie("192.168.0.230", "CURRENT_ZONE=+07:00; domain=192.168.0.230")

                    // createInstance must come before getInstance, which throws if no instance
                    // exists; sync then writes the cookies to storage.
                    CookieSyncManager.createInstance(webView.context)
                    CookieSyncManager.getInstance().sync()
                }
            }
        }
    }
}
