package com.velmebex.express.user;

import com.velmebex.express.login.data.UserData;

/**
 * Holds a single UserData. getUserInfo returns null when nothing is stored.
 * Declared in Java (the same interface as UserDataService.kt, which stays out of the build) so that
 * callers may read it both as getUserInfo() and as the property userInfo.
 */
public interface UserDataService {
    UserData getUserInfo();

    boolean saveUserInfo(UserData userInfo);

    void clearUserInfo();
}
