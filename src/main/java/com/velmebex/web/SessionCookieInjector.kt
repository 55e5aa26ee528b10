/*
 * Copies the logged-in user's session id, the current locale language and a fixed +07:00 zone into
 * WebView cookies for a set of hosts, then syncs the cookie store. Nothing is written when there
 * is no user info, no session id or no CookieManager instance. Each cookie is set per host with an
 * explicit domain attribute. On the named hosts the leading dot lets subdomains receive the
 * cookie, while the IP hosts use exact domains.
 */
package com.velmebex.web

import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebView
import com.velmebex.locale.LocaleHelper
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.web.cookie.CookieInjector

/**
 * Writes the session id, language and time zone of the logged-in user as WebView cookies.
 */
object SessionCookieInjector : CookieInjector {
    override fun injectCookies(webView: WebView) {
        val userInfo= UserDataServiceFileImpl.getInstance().userInfo
        if (userInfo == null) {
            return
        }

        val userSessoin = userInfo?.sessionid
        if (userSessoin == null) {
            return
        }

        val language = LocaleHelper.getLocal().getLanguage()

        val manager = CookieManager.getInstance()
        if (manager == null) {
            return
        }

        manager.setCookie("parcelhub.example", "FLE-SESSION-ID=$userSessoin; domain=.parcelhub.example")
        manager.setCookie("imwork.net", "FLE-SESSION-ID=$userSessoin; domain=.imwork.net")
        manager.setCookie("192.168.0.222", "FLE-SESSION-ID=$userSessoin; domain=192.168.0.222")
        manager.setCookie("192.168.0.230", "FLE-SESSION-ID=$userSessoin; domain=192.168.0.230")

        manager.setCookie("parcelhub.example", "Accept-Language=$language; domain=.parcelhub.example")
        manager.setCookie("imwork.net", "Accept-Language=$language; domain=.imwork.net")
        manager.setCookie("192.168.0.222", "Accept-Language=$language; domain=192.168.0.222")
        manager.setCookie("192.168.0.230", "Accept-Language=$language; domain=192.168.0.230")

        manager.setCookie("parcelhub.example", "CURRENT_ZONE=+07:00; domain=.parcelhub.example")
        manager.setCookie("imwork.net", "CURRENT_ZONE=+07:00; domain=.imwork.net")
        manager.setCookie("192.168.0.230", "CURRENT_ZONE=+07:00; domain=192.168.0.230")

        // createInstance must come before getInstance, which throws if no instance exists. The
        // sync then persists the cookies set above.
        CookieSyncManager.createInstance(webView.context)
        CookieSyncManager.getInstance().sync()
    }
}
