/*
 * Static wrapper over the app's default SharedPreferences, holding strings, booleans and
 * Gson-serialized objects. injectContext must run before any other call, because each method
 * dereferences the stored instance. Writes use commit, so they finish on the calling thread before
 * returning. Objects round-trip through their JSON text stored as a string value, and empty values
 * read back as null.
 */
package com.velmebex.core.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

public class PrefsUtils {
    /**
     * Null until injectContext runs; every accessor dereferences it.
     */
    private static SharedPreferences prefs;

    public static void injectContext(Context appContext) {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * gives shared_prefs instance;
     */
    private static SharedPreferences getPrefs() {
        return prefs;
    }

    // add custom things to shared prefs
    public static void addCustomAppProfile(String key, String value) {
        // commit blocks until the write is stored, so a read right after sees the value.
        getPrefs().edit().putString(key, value).commit();
    }

    /**
     * 存取布尔变量。
     */
    public static void setAppFlag(String key, boolean flag) {
        getPrefs().edit().putBoolean(key, flag).commit();
    }

    /**
     * 获取布尔变量 默认false
     */
    public static boolean getAppFlag(String key) {
        return getPrefs().getBoolean(key, false);
    }

    // get saved custom data by key value;
    public static String getCustomAppProfile(String key) {
        // A missing key returns "" rather than null, which callers test with TextUtils.isEmpty.
        return getPrefs().getString(key, "");
    }

    // 保存这个对象为 json
    public static void saveAnyObject(String key, Object tClass) {
        // Null and empty strings are stored as "", so getAnyObject later returns null for them.
        String clientProfile = "";
        if (tClass != null) {
            if (!(tClass instanceof String) || !TextUtils.isEmpty(tClass.toString())) {
                // Any other value is stored as JSON; the string "abc" is saved as "\"abc\"" with
                // quotes.
                clientProfile = new Gson().toJson(tClass);
            }
        }
        addCustomAppProfile(key, clientProfile);
    }

    public static <T> T getAnyObject(String key, Class<T> tClass) {
        String lastClientProfile = getCustomAppProfile(key);
        T json = null;
        // Both "" and the JSON text of an empty string are treated as absent, giving null instead
        // of parsing.
        if (!TextUtils.isEmpty(lastClientProfile) && !lastClientProfile.equals("\"\"")) {
            Gson gson = new Gson();
            json = gson.fromJson(lastClientProfile, tClass);

        }
        return json;
    }

    public static void clearAppPreferences() {
        getPrefs().edit().clear().commit();
    }

    public static void removeOneData(String key) {
        getPrefs().edit().remove(key).commit();
    }
}
