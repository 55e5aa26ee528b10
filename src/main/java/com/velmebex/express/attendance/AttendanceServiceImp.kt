/*
 * Implements IAttendanceService from locally stored user info and preferences, plus one network
 * check for the latest message.
 */
package com.velmebex.express.attendance

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.msg.NewMessageService
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.message.ui.DialogMessageActivity
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit

class AttendanceServiceImp : IAttendanceService {

    /**
     * Builds a NewMessageService against the php host, falling back to fetchCallUrl() when that
     * lookup is null, then fetches the latest message. A null body returns true without opening
     * anything. An empty msg_id returns false. Otherwise it starts DialogMessageActivity with the
     * message ID and exist flag as extras and returns true.
     */
    override suspend fun checkMessageStatus(context: Context): Boolean {
        val url = fetchCallUrl(urlType = "php")
        val service = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(url ?: fetchCallUrl())
                .build()
                .create(NewMessageService::class.java)

        val body = service.getLastMessage().awaitFlashResponse(false, false, false)
        if (body != null) {
            if (TextUtils.isEmpty(body.data.msg_id)) {
                return false
            }
            AnkoInternals.internalStartActivity(context, DialogMessageActivity::class.java,
                    arrayOf("message_id_key" to body.data.msg_id, "message_last_exist" to body.data.exist))
        }
        return true
    }

    override fun getUserId(): Long {
        val userInfo = UserDataServiceFileImpl.getInstance().getUserInfo()
        // With no stored user, the ID is 0.
        return userInfo?.staff_info_id ?: 0L
    }

    override fun isMoreThan8Hours(): Boolean? {
        return PrefsUtils.getAnyObject("isOverEight", Boolean::class.java)
    }

    override fun isOutPunchAllowed(): Boolean {
        val userInfo = UserDataServiceFileImpl.getInstance().getUserInfo()
        // Without stored user info, field punching counts as not allowed.
        return userInfo?.field_punch ?: false
    }

    override fun toLogin(context: Context) {
        // Clears the stored user before restarting the task with the login activity, which is
        // named by a class-name string, as its root.
        UserDataServiceFileImpl.getInstance().saveUserInfo(null)
        context.startActivity(Intent.makeRestartActivityTask(ComponentName(context,
                "com.velmebex.express.login.LoginActivity")))
    }

    override fun isKit(): Boolean {
        return true
    }

}
