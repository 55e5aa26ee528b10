package com.velmebex.core.net

import okhttp3.Request
import retrofit2.Invocation
import retrofit2.http.OfflineMode

/**
 * Offline replay flag of a request. A request made by a Retrofit service method annotated
 * @OfflineMode(true) supports offline mode: when the network fails, AppConfigImp stores it
 * (RequestIO) and OfflineRetryWorker sends it again later. The replayed copy is built with
 * supportOffline(false), so a second failure does not queue it once more.
 */
private class OfflineFlag(val support: Boolean)

fun Request.supportOffline(): Boolean {
    tag(OfflineFlag::class.java)?.let { return it.support }
    return tag(Invocation::class.java)?.method()?.getAnnotation(OfflineMode::class.java)?.value ?: false
}

fun Request.Builder.supportOffline(support: Boolean): Request.Builder =
    tag(OfflineFlag::class.java, OfflineFlag(support))
