/*
 * Builds device identifiers and caches them in shared preferences through PrefsUtils, so one value
 * is returned across calls and restarts. It depends on DeviceUtils.init and
 * PrefsUtils.injectContext having run first, because both helpers read static state those calls
 * set. The telephony lookups take a Context directly and do not use the cache.
 */
package com.velmebex.core.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velmebex.core.util.device.DeviceUtils;
import com.velmebex.core.util.prefs.PrefsUtils;

public class DeviceInfo {

    /**
     * Preference keys under which the generated identifiers are persisted.
     */
    private final String clientIdKey = "client_id";
    private final String clientSdKey = "client_sd";

    /**
     * The holder class is loaded only on the first getInstance call, which creates the single
     * instance lazily.
     */
    private static class SingletonHolder {
        private static final DeviceInfo instance = new DeviceInfo();
    }

    public static DeviceInfo getInstance() {
        return SingletonHolder.instance;
    }

    // 用于标识设备
    public String getClientId() {
        // The stored value wins, so an id is generated only once; an absent key comes back as "".
        String clientId = PrefsUtils.getCustomAppProfile(clientIdKey);
        if (TextUtils.isEmpty(clientId)) {
            // TextUtils.isEmpty is also true for null, which covers a missing permission ("") and
            // a null device id.
            String imei = DeviceUtils.getImei();
            if (TextUtils.isEmpty(imei)) {
                imei = DeviceUtils.getTimeStamp();
            }
            String imsi = DeviceUtils.getImsi();
            if (TextUtils.isEmpty(imsi)) {
                imsi = DeviceUtils.getTimeStamp();
            }
            // When neither value is available, the id is two millisecond timestamps concatenated,
            // for example 13 digits followed by 13 more.
            clientId = imei + imsi;
            PrefsUtils.addCustomAppProfile(clientIdKey, clientId);   // 将clientId保存起来
        }
        return clientId;
    }

    /**
     * A millisecond timestamp taken on first call and persisted, so later calls return that first
     * value.
     */
    public String getClientSd() {
        String clientSd = PrefsUtils.getCustomAppProfile(clientSdKey);
        if (TextUtils.isEmpty(clientSd)) {
            clientSd = DeviceUtils.getTimeStamp();
            PrefsUtils.addCustomAppProfile(clientSdKey, clientSd);
        }
        return clientSd;
    }

    /**
     * 获取手机号码
     */
    @SuppressLint("MissingPermission")
    public String getPhoneNumber1(Context cxt) {
        // May return null or an empty string; the caller must hold the phone permissions, since
        // the lint check is suppressed.
        TelephonyManager phoneMgr = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
        return phoneMgr.getLine1Number();
    }

    /**
     * 获取卡槽信息
     */
    @SuppressLint("MissingPermission")
    public String getPhoneNumber2(Context cxt) {
        TelephonyManager phoneMgr = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the SIM's group identifier level 1 value, not a phone number, despite the method
        // name.
        return phoneMgr.getGroupIdLevel1();
    }

    /**
     * Private so the holder's instance is the only one.
     */
    private DeviceInfo(){}

}
