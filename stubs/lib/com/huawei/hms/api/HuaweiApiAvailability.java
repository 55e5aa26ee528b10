// Stand-in for com.huawei.hms.api.HuaweiApiAvailability (Huawei HMS is not served).
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageManager;

/** Tells whether HMS Core is installed on the device. */
public class HuaweiApiAvailability {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    /** Package name of HMS Core. */
    private static final String HMS_CORE = "com.huawei.hwid";
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(HMS_CORE, 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
