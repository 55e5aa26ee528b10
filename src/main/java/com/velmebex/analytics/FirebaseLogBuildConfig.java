/*
 * Build constants for the Firebase logging module, fixed as a release build at version 1.0.
 */
package com.velmebex.analytics;

public final class FirebaseLogBuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.velmebex.firebase.log";
  public static final String buildType = "release";
  public static final int versionCode = 1;
  public static final String versionName = "1.0";
}
