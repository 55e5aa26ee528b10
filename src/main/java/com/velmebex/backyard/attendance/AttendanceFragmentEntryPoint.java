/*
 * Declares the method Hilt's fragment component implements to inject AttendanceFragment;
 * AttendanceFragmentBase casts its component to this type in inject().
 */
package com.velmebex.backyard.attendance;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
@OriginatingElement(
    topLevelClass = AttendanceFragment.class
)
public interface AttendanceFragmentEntryPoint {
  void injectAttendanceFragment(AttendanceFragment AttendanceFragment);
}
