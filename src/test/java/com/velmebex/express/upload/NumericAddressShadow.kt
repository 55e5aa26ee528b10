package com.velmebex.express.upload

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.InetAddress

/**
 * What a phone answers when asked whether a host is a numeric address: only IPv4 and IPv6 literals are.
 * Robolectric's own shadow resolves the name instead, so "localhost" counts as an IP; the OSS SDK then takes its
 * IP branch and sends the PUT with a null Host header (refused by OkHttp). With this shadow the SDK addresses the
 * upload stand-in by its name, as it does any custom domain.
 */
@Implements(className = "libcore.net.InetAddressUtils", isInAndroidSdk = false)
class NumericAddressShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun parseNumericAddressNoThrow(address: String?): InetAddress? =
            if (address != null && (Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(address) || address.contains(':')))
                InetAddress.getByName(address) else null
    }
}
