/*
 * Supplies AttendanceDataSource objects: create returns one shared factory held lazily in
 * InstanceHolder, while get and newInstance build a fresh data source on every call, so nothing is
 * cached.
 */
package com.velmebex.express.attendance;

import dagger.internal.Factory;

public final class AttendanceDataSource_Factory implements Factory<AttendanceDataSource> {
  @Override
  public AttendanceDataSource get() {
    return newInstance();
  }

  public static AttendanceDataSource_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AttendanceDataSource newInstance() {
    return new AttendanceDataSource();
  }

  private static final class InstanceHolder {
    private static final AttendanceDataSource_Factory INSTANCE = new AttendanceDataSource_Factory();
  }
}
