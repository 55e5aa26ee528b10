/*
 * Dagger provider for AttendanceViewModelFactory. Each get() passes the stored repository Provider
 * to newInstance, which calls the package-private constructor, so every get() returns a new
 * factory. create() only wraps a provider, and newInstance builds a factory without one.
 */
package com.velmebex.backyard.attendance;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AttendanceViewModelFactory_Factory implements Factory<AttendanceViewModelFactory> {
  private final Provider<com.velmebex.express.attendance.AttendanceRepository> repositoryProvider;

  public AttendanceViewModelFactory_Factory(
      Provider<com.velmebex.express.attendance.AttendanceRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AttendanceViewModelFactory get() {
    return newInstance(repositoryProvider);
  }

  public static AttendanceViewModelFactory_Factory create(
      Provider<com.velmebex.express.attendance.AttendanceRepository> repositoryProvider) {
    return new AttendanceViewModelFactory_Factory(repositoryProvider);
  }

  public static AttendanceViewModelFactory newInstance(
      Provider<com.velmebex.express.attendance.AttendanceRepository> repositoryProvider) {
    return new AttendanceViewModelFactory(repositoryProvider);
  }
}
