/*
 * Build constants for the web module, a release build with version code -1 and an empty version
 * name.
 */
package com.velmebex.express.web;

public final class WebBuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.velmebex.express.web";
  public static final String buildType = "release";
  public static final int versionCode = -1;
  public static final String versionName = "";
}
