/*
 * Application-component entry point; HiltBaseApplication.onCreate casts its component to this type
 * and calls injectKitApplication before the superclass onCreate.
 */
package com.velmebex.application;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ApplicationComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn({ApplicationComponent.class})
@OriginatingElement(topLevelClass = KitApplication.class)
@GeneratedEntryPoint
public interface KitApplicationEntryPoint {
    void injectKitApplication(KitApplication kitApplication);
}
