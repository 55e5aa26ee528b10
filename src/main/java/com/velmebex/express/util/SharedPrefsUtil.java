/*
 * Reads and writes single values in one private SharedPreferences file, choosing the typed getter
 * or setter from the runtime class of the value passed in. Writes use commit, which saves
 * synchronously before returning.
 */
package com.velmebex.express.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 数据存储的工具类
 */
public class SharedPrefsUtil {
    /**
     *  自定义文件名
     */
    private static final String prefsName = "share_date";

    /**
     * 设置参数
     */
    public static void setParam(Context context, String key, Object defalutObject) {
        // The branch is picked from the value's simple class name, so the value must be non-null.
        // A type other than String, Integer, Boolean, Float or Long matches no branch and nothing
        // is stored, though commit still runs.
        String type = defalutObject.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if ("String".equals(type)) {
            editor.putString(key, (String) defalutObject);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) defalutObject);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) defalutObject);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) defalutObject);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) defalutObject);
        }
        editor.commit();
    }

    /**
     * 读取参数
     */
    public static Object getParam(Context context, String key, Object defaultObject) {
        // The default both selects the typed getter and is returned when the key is absent. For
        // example, passing 0 reads an int and yields 0 if the key is unset. An unsupported default
        // type returns null.
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if ("String".equals(type)) {
            return sharedPreferences.getString(key, (String) defaultObject);
        } else if ("Integer".equals(type)) {
            return sharedPreferences.getInt(key, (Integer) defaultObject);
        } else if ("Boolean".equals(type)) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultObject);
        } else if ("Float".equals(type)) {
            return sharedPreferences.getFloat(key, (Float) defaultObject);
        } else if ("Long".equals(type)) {
            return sharedPreferences.getLong(key, (Long) defaultObject);
        }
        return null;
    }

    /**
     * 清除所有内容
     */
    public static void clear(Context context) {
        // 清空数据
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * 清除某一项
     */
    public static void clearAll(Context context) {
        // Removes just one fixed key from the file and leaves all other entries in place.
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("定义的键名");
        editor.commit();
    }
}
