/*
 * Build constants for the courier app, a release build with no flavor, version 4.4.8, code 111,
 * plus a build-time label.
 */
package com.velmebex.ids;

public final class CourierBuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.velmebex.express.courier";
  public static final String buildType = "release";
  public static final String flavor = "";
  public static final int versionCode = 111;
  public static final String versionName = "4.4.8";
  public static final String buildInfo = "打包时间：2021-04-12 22:24:59";
}
