/*
 * Builds AttendanceViewModel for the string-keyed factory map. Each create call reads the
 * repository Provider again, so every new view model gets whatever the provider returns at that
 * moment, and the SavedStateHandle is not used.
 */
package com.velmebex.backyard.attendance;

import androidx.annotation.NonNull;
import androidx.hilt.lifecycle.ViewModelAssistedFactory;
import androidx.lifecycle.SavedStateHandle;

import javax.inject.Inject;
import javax.inject.Provider;

public final class AttendanceViewModelFactory implements ViewModelAssistedFactory<AttendanceViewModel> {
  private final Provider<com.velmebex.express.attendance.AttendanceRepository> repositoryProvider;

  @Inject
  AttendanceViewModelFactory(
      Provider<com.velmebex.express.attendance.AttendanceRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  @NonNull
  public AttendanceViewModel create(SavedStateHandle handle) {
    return new AttendanceViewModel(repositoryProvider.get());
  }
}
