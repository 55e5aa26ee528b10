/*
 * Fixed build constants for the message module; DEBUG is false because Boolean.parseBoolean(null)
 * returns false, and the build type is release.
 */
package com.velmebex.message;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class MessageBuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.velmebex.message";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
