/*
 * Contract for reading, storing and clearing UserData; saving reports whether it succeeded.
 */
package com.velmebex.express.user

import com.velmebex.express.login.data.UserData

interface UserDataService {
    fun getUserInfo(): UserData?
    fun saveUserInfo(userInfo: UserData?): Boolean
    fun clearUserInfo()
}
