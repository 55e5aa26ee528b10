/*
 * Dagger-style provider for OdometerViewModelFactory that holds the repository provider and passes
 * it, not a resolved repository, into each factory it builds. The generated graph can use create
 * to build this provider, or newInstance to construct a factory directly.
 */
package com.velmebex.backyard.mileage;

import com.velmebex.express.odometer.OdometerRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OdometerViewModelFactoryFactory implements Factory<OdometerViewModelFactory> {
    private final Provider<OdometerRepository> odometerRepositoryProvider;

    public OdometerViewModelFactoryFactory(Provider<OdometerRepository> odometerRepositoryProvider2) {
        this.odometerRepositoryProvider = odometerRepositoryProvider2;
    }

    /**
     * Only wraps the given provider; no repository is requested until an OdometerViewModelFactory
     * later calls get().
     */
    public static OdometerViewModelFactoryFactory create(Provider<OdometerRepository> odometerRepositoryProvider2) {
        return new OdometerViewModelFactoryFactory(odometerRepositoryProvider2);
    }

    public static OdometerViewModelFactory newInstance(Provider<OdometerRepository> odometerRepositoryProvider2) {
        return new OdometerViewModelFactory(odometerRepositoryProvider2);
    }

    @Override // javax.inject.Provider
    public OdometerViewModelFactory get() {
        // Returns a new factory on every call, each sharing the same repository provider.
        return newInstance(this.odometerRepositoryProvider);
    }
}
