/*
 * Build constants for the images module, fixed as a release build at version 1.0.
 */
package com.velmebex.images;

public final class ImagesBuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.velmebex.images";
  public static final String buildType = "release";
  public static final int versionCode = 1;
  public static final String versionName = "1.0";
}
