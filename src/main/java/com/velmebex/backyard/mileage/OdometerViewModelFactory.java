/*
 * Builds an OdometerViewModel for Hilt's assisted ViewModel factory lookup, using a repository
 * taken from an injected provider each time create is called.
 */
package com.velmebex.backyard.mileage;

import androidx.annotation.NonNull;
import androidx.hilt.lifecycle.ViewModelAssistedFactory;
import androidx.lifecycle.SavedStateHandle;

import com.velmebex.express.odometer.OdometerRepository;

import javax.inject.Inject;
import javax.inject.Provider;

public final class OdometerViewModelFactory implements ViewModelAssistedFactory<OdometerViewModel> {
    private final Provider<OdometerRepository> odometerRepositoryProvider;

    @Inject
    OdometerViewModelFactory(Provider<OdometerRepository> odometerRepositoryProv) {
        this.odometerRepositoryProvider = odometerRepositoryProv;
    }

    @Override // androidx.hilt.lifecycle.ViewModelAssistedFactory
    @NonNull
    public OdometerViewModel create(SavedStateHandle handle) {
        // Calls get() on each create, so how long a repository instance lives depends on how the
        // provider is bound, not on this factory.
        return new OdometerViewModel(this.odometerRepositoryProvider.get());
    }
}
