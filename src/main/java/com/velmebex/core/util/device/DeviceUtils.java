/*
 * Static helpers that read device, telephony, network, display and package facts. init must be
 * called once before most methods, because they dereference the stored application context.
 * Identity lookups return "" when permission is missing or the call throws, rather than
 * propagating errors. Network and phone types are turned into fixed string labels by the two
 * private switch helpers, and getDeviceNetWork joins them into a query-style string.
 */
package com.velmebex.core.util.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

public class DeviceUtils {
    /**
     * Set only by init; any method that reads it before init throws a NullPointerException.
     */
    private static Context appContext;
    /**
     * Cached once in init; null until init runs, "" if the WebView could not be created.
     */
    private static String userAgent;

    public static void init(Context context) {
        // The application context is kept instead of the passed one, so an Activity is not held in
        // a static field.
        appContext = context.getApplicationContext();
        try {
            // A throwaway WebView is created only to read the default user agent string.
            WebView webView = new WebView(appContext);
            userAgent = webView.getSettings().getUserAgentString();
        } catch (Exception e) {
            e.printStackTrace();
            userAgent = "";
        }
    }

    /**
     * 获取到设备imei
     */
    public static String getImei() {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE the call would throw, so "" is returned early.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            // get值可能为空
            return tm.getDeviceId();
        } catch (Exception e) {
            // The platform can still throw on newer systems even with the permission, so failures
            // become "".
            return "";
        }
    }

    /**
     * 返回手机的IMSI，方便需要
     */
    public static String getImsi() {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            // get值可能为空
            return tm.getSubscriberId();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads this app's own versionName from the package manager, or "" on any failure.
     */
    public static String getVersion() {
        try {
            PackageManager manager = appContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(appContext.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getWebUserAgent() {
        return userAgent;
    }


    /**
     * Uses the passed context rather than appContext, so it works even before init.
     */
    public static String getDeviceNetWork(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // isWifi is false when there is no active network, so a disconnected device reports
        // "mobile".
        boolean isWifi = (activeNetworkInfo != null) && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;

        StringBuilder sBuilder = new StringBuilder();
        // Produces a query-string style value, for example
        // "networktype=type_lte&networkopname=Carrier&phonetype=gsm&conntype=wifi".
        sBuilder.append("networktype=").append(getNetworkTypeName(tm.getNetworkType())).append("&")
                .append("networkopname=").append(tm.getNetworkOperatorName()).append("&")
                .append("phonetype=").append(getPhoneTypeName(tm.getPhoneType())).append("&")
                .append("conntype=").append(isWifi ? "wifi" : "mobile");
        return sBuilder.toString();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static int getScreenWidth() {
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * Returns "1" for screens with height/width at most 1.5 and "0" for taller ones.
     */
    public static String getScale() {
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        // The float cast avoids integer division: 1920/1080 gives 1.78 here, so "0", while integer
        // division would yield 1 and wrongly return "1".
        float scale = (float) height / width;
        // Uses current-orientation pixels, so in landscape the ratio is below 1 and the result is
        // always "1"; 480x320 gives exactly 1.5, also "1".
        if (scale <= 1.5) {
            return "1";
        } else {
            return "0";
        }
    }

    public static int getScreenHeight() {
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static float getDensity() {
        return appContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Current epoch time in milliseconds as a decimal string; DeviceInfo uses it as a fallback
     * identifier.
     */
    public static String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String getAndroidID() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Maps TelephonyManager network type constants to lowercase labels used by getDeviceNetWork.
     */
    private static String getNetworkTypeName(int type) {
        String typeName;
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                typeName = "type_gprs";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                typeName = "type_edge";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                typeName = "type_umts";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                typeName = "type_cdma";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                typeName = "type_evdo_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                typeName = "type_evdo_a";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                typeName = "type_1xrtt";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                typeName = "type_hsdpa";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                typeName = "type_iden";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                typeName = "type_evdo_b";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                typeName = "type_lte";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                typeName = "type_ehrpd";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                typeName = "type_hspap";
                break;
            // Types not listed, such as HSPA, HSUPA or newer generations, all become
            // "type_unknown".
            default:
                typeName = "type_unknown";
                break;
        }
        return typeName;
    }

    /**
     * Maps phone type constants to lowercase labels used by getDeviceNetWork.
     */
    private static String getPhoneTypeName(int type) {
        String typeName;
        switch (type) {
            case TelephonyManager.PHONE_TYPE_NONE:
                typeName = "none";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                typeName = "gsm";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                typeName = "cdma";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                typeName = "sip";
                break;
            // Unknown types share the "none" label with PHONE_TYPE_NONE, so the two cannot be told
            // apart.
            default:
                typeName = "none";
                break;
        }
        return typeName;
    }
}
