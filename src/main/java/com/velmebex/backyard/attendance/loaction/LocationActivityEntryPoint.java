/*
 * A component cast to this type can inject a LocationActivity through its single method, which
 * takes the activity instance to fill.
 */
package com.velmebex.backyard.attendance.loaction;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Activity-component entry point of LocationActivity; HiltComponents.ActivityC implements it.
 */
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
@OriginatingElement(
    topLevelClass = LocationActivity.class
)
public interface LocationActivityEntryPoint {
  /**
   * Fills the given activity's injected members from the activity component's bindings.
   */
  void injectLocationActivity(LocationActivity locationActivity);
}
