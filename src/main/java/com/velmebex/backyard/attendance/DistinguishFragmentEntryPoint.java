/*
 * Declares the injection method for DistinguishFragment that FragmentC implements;
 * DistinguishFragmentBase casts its generated component to this interface before calling it.
 */
package com.velmebex.backyard.attendance;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
@OriginatingElement(
    topLevelClass = DistinguishFragment.class
)
public interface DistinguishFragmentEntryPoint {
  void injectDistinguishFragment(DistinguishFragment DistinguishFragment);
}
