/*
 * Build constants for the watermark module, a release build with no version fields.
 */
package com.velmebex.express.watermark_lib;

public final class WatermarkBuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.velmebex.express.watermark_lib";
  public static final String buildType = "release";
}
