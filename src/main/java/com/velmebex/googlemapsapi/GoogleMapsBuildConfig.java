/*
 * Build constants for the maps module, fixed as a release build at version 1.0.
 */
package com.velmebex.googlemapsapi;

public final class GoogleMapsBuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.velmebex.googlemapsapi";
  public static final String buildType = "release";
  public static final int versionCode = 1;
  public static final String versionName = "1.0";
}
