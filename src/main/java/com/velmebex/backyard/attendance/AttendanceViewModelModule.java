/*
 * Registers AttendanceViewModelFactory in the ActivityRetainedComponent's map of assisted
 * view-model factories, keyed by the fully qualified name of AttendanceViewModel, so the map is
 * available to the activity and fragment components below.
 */
package com.velmebex.backyard.attendance;

import androidx.hilt.lifecycle.ViewModelAssistedFactory;
import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@Module
@InstallIn(ActivityRetainedComponent.class)
@OriginatingElement(
    topLevelClass = AttendanceViewModel.class
)
public interface AttendanceViewModelModule {
  @Binds
  @IntoMap
  @StringKey("com.velmebex.backyard.attendance.AttendanceViewModel")
  ViewModelAssistedFactory<? extends ViewModel> bind(AttendanceViewModelFactory factory);
}
