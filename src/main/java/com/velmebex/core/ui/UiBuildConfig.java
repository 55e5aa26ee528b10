/*
 * Build constants for the UI module, fixed as a release build at version 1.0.
 */
package com.velmebex.core.ui;

public final class UiBuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.velmebex.core.ui";
  public static final String buildType = "release";
  public static final int versionCode = 1;
  public static final String versionName = "1.0";
}
