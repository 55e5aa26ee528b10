/*
 * Builds AttendanceRepository objects for dependency injection. get asks the stored provider for a
 * data source on each call and wraps it in a new repository, so whether repositories share a data
 * source depends only on that provider; newInstance skips the provider.
 */
package com.velmebex.express.attendance;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AttendanceRepository_Factory implements Factory<AttendanceRepository> {
  private final Provider<AttendanceDataSource> dataSourceProvider;

  public AttendanceRepository_Factory(Provider<AttendanceDataSource> dataSourceProvider) {
    this.dataSourceProvider = dataSourceProvider;
  }

  @Override
  public AttendanceRepository get() {
    return newInstance(dataSourceProvider.get());
  }

  public static AttendanceRepository_Factory create(
      Provider<AttendanceDataSource> dataSourceProvider) {
    return new AttendanceRepository_Factory(dataSourceProvider);
  }

  public static AttendanceRepository newInstance(AttendanceDataSource dataSource) {
    return new AttendanceRepository(dataSource);
  }
}
