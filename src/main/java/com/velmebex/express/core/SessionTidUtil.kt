/*
 * Reads sessionid and tid from the stored user info, giving an empty string when either is null.
 */
package com.velmebex.express.core

import com.velmebex.express.user.UserDataServiceFileImpl

object SessionTidUtil {

    fun getSessionId(): String {
        return UserDataServiceFileImpl.getInstance().userInfo?.sessionid ?: ""
    }

    fun getTid(): String {
        return UserDataServiceFileImpl.getInstance().userInfo?.tid ?: ""
    }

}
