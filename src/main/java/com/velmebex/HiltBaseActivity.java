/*
 * Base activity that attaches a Hilt activity component to each ShellActivity subclass. The
 * component manager is built lazily on first use and then reused. generatedComponent exposes that
 * manager's component, and onCreate uses it to inject the activity before the superclass runs. The
 * default ViewModel factory comes from Hilt when one is available.
 */
package com.velmebex;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.velmebex.backyard.attendance.loaction.LocationActivity;
import com.velmebex.backyard.attendance.loaction.LocationActivityEntryPoint;
import com.velmebex.core.activity.ShellActivity;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class HiltBaseActivity extends ShellActivity implements GeneratedComponentManager<Object> {
    /**
     * volatile so a thread that sees a non-null value also sees the fully built manager; it is
     * read and written only through componentManager.
     */
    private volatile ActivityComponentManager componentHolder;
    private final Object componentLock = new Object();

    protected final ActivityComponentManager componentManager() {
        // Double-checked locking: the unlocked check skips the lock once the field is set, and the
        // second check under the lock stops two threads from each creating a manager.
        if (this.componentHolder == null) {
            synchronized (this.componentLock) {
                if (this.componentHolder == null) {
                    this.componentHolder = createComponentManager();
                }
            }
        }
        return this.componentHolder;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    /**
     * Overridable factory for the manager; componentManager calls it at most once per activity
     * instance.
     */
    protected ActivityComponentManager createComponentManager() {
        return new ActivityComponentManager(this);
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Falls back to the superclass factory when Hilt supplies none for this activity.
        ViewModelProvider.Factory activityFactory = DefaultViewModelFactories.getActivityFactory(this);
        return activityFactory != null ? activityFactory : super.getDefaultViewModelProviderFactory();
    }

    /**
     * Injects through the entry point of the subclass: LocationActivity's, else BackYardShellActivity's
     * (for any other subclass the cast throws ClassCastException).
     */
    protected void inject() {
        if (this instanceof LocationActivity) {
            ((LocationActivityEntryPoint) generatedComponent()).injectLocationActivity((LocationActivity) this);
            return;
        }
        ((BackYardShellEntryPoint) generatedComponent()).injectBackYardShellActivity((BackYardShellActivity) UnsafeCasts.unsafeCast(this));
    }

    @Override
    @CallSuper
    protected void onCreate(@Nullable Bundle bundle) {
        // Injection runs before super.onCreate so injected members are ready for anything
        // ShellActivity does during creation.
        inject();
        super.onCreate(bundle);
    }
}
