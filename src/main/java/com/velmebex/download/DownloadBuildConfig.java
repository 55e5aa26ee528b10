/*
 * Build constants for the download module, fixed as a release build at version 1.0.
 */
package com.velmebex.download;

public final class DownloadBuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.velmebex.download";
  public static final String buildType = "release";
  public static final int versionCode = 1;
  public static final String versionName = "1.0";
}
