/*
 * Registers OdometerViewModelFactory in Hilt's map of ViewModel factories at
 * ActivityRetainedComponent scope.
 */
package com.velmebex.backyard.mileage;

import androidx.hilt.lifecycle.ViewModelAssistedFactory;
import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@OriginatingElement(
    topLevelClass = OdometerViewModel.class
)
@Module
@InstallIn({ActivityRetainedComponent.class})
public interface OdometerViewModelModule {
    // The map key is the view model's fully qualified class name as a string, so a lookup by that
    // exact name resolves to this factory.
    @Binds
    @IntoMap
    @StringKey("com.velmebex.backyard.mileage.OdometerViewModel")
    ViewModelAssistedFactory<? extends ViewModel> bind(OdometerViewModelFactory odometerViewModelFactory);
}
