package com.velmebex.backyard.attendance.loaction;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Fragment-component entry point of LocationHwFragment (the location check fragment);
 * HiltComponents.FragmentC implements it and BaseAttendanceFragment casts to it.
 */
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
@OriginatingElement(
    topLevelClass = LocationHwFragment.class
)
public interface LocationCheckFragmentEntryPoint {
  void injectLocationHwFragment(LocationHwFragment locationHwFragment);
}
