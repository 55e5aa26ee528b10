/*
 * Sends a device push token to the server, but only for a user whose stored info has a session id.
 * The request runs in a coroutine that the caller does not wait for. Each call builds a new
 * Retrofit service from the shared HTTP client and base URL, and the response is ignored.
 */
package com.velmebex.express.message

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.core.SessionTidUtil
import com.velmebex.express.push.PushService
import com.velmebex.express.push.TokenRequestBody
import com.velmebex.express.user.UserDataServiceFileImpl
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object MessageTokenRegister {

    /**
     * Sends the push token to the server when a user with a session is logged in.
     *
     * @param token push token
     */
    fun sendRegistrationToServer(token: String) {
        val userInfo = UserDataServiceFileImpl.instance.getUserInfo()
        userInfo?.let {
            // Without stored user info or a session id, the method returns without sending
            // anything, and the token is not saved.
            if (userInfo.sessionid != null) {
                // GlobalScope is not tied to any caller lifecycle, so this function returns before
                // the request finishes.
                GlobalScope.launch {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(PushService::class.java)
                        .updateToken(TokenRequestBody(device_token = token, tid = SessionTidUtil.getTid()))
                        .awaitFlashResponse()
                }
            }
        }
    }
}
