/*
 * Keeps UserData as Gson JSON in a private SharedPreferences file, behind one process-wide
 * instance and a static cache. Reads return the cache when it is set and parse the stored JSON
 * only when the cache is null.
 */
package com.velmebex.express.user

import android.content.Context
import android.text.TextUtils
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.login.data.UserData
import com.google.gson.Gson

class UserDataServiceFileImpl private constructor(): UserDataService {

    companion object {

        private var prefsFileName = "user_file"

        private var userInfoKey = "user"

        // In-memory cache shared by all instances
        private var cachedUserInfo: UserData? = null

        val instance: UserDataServiceFileImpl by lazy { InstanceHolder.getInstance() }

        @JvmName("sharedInstance")
        fun getInstance(): UserDataServiceFileImpl = instance

    }

    private object InstanceHolder {
        private val instance = UserDataServiceFileImpl()
        fun getInstance(): UserDataServiceFileImpl {
            return instance
        }
    }

    /**
     * Created on first use of the instance, so ExpressApplication.instance() must be ready by
     * then.
     */
    private val prefs = ExpressApplication.instance().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)

    override fun clearUserInfo() {
        // Wipes every key in the file, then drops the cache; commit writes synchronously.
        prefs.edit().clear().commit()
        cachedUserInfo = null
    }

    override fun getUserInfo(): UserData? {
        if (cachedUserInfo != null) {
            return cachedUserInfo
        }

        val userJson = prefs.getString(userInfoKey, null)

        if (!TextUtils.isEmpty(userJson))
            cachedUserInfo = Gson().fromJson(userJson, UserData::class.java)

        return cachedUserInfo

    }

    override fun saveUserInfo(userInfo: UserData?): Boolean {
        cachedUserInfo = userInfo
        // The cache is set before the write, so the new value stays visible in memory even when
        // commit returns false.
        return prefs.edit().putString(userInfoKey, Gson().toJson(userInfo)).commit()
    }
}
