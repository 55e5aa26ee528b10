/*
 * Activity-component entry point that HiltBaseActivity casts its component to, calling
 * injectBackYardShellActivity for every subclass other than LocationActivity.
 */
package com.velmebex;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn({ActivityComponent.class})
@OriginatingElement(topLevelClass = BackYardShellActivity.class)
@GeneratedEntryPoint
public interface BackYardShellEntryPoint {
    void injectBackYardShellActivity(BackYardShellActivity backYardShellActivity);
}
