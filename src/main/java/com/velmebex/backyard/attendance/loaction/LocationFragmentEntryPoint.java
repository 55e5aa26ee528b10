/*
 * Installed in the fragment component, so a fragment component cast to this type can inject a
 * LocationFragment through its one method.
 */
package com.velmebex.backyard.attendance.loaction;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Fragment-component entry point of LocationFragment; HiltComponents.FragmentC implements it.
 */
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
@OriginatingElement(
    topLevelClass = LocationFragment.class
)
public interface LocationFragmentEntryPoint {
  /**
   * Fills the given fragment's injected members, as LocationCheckFragmentEntryPoint does for
   * LocationHwFragment.
   */
  void injectLocationFragment(LocationFragment locationFragment);
}
