package com.velmebex.backyard.attendance.loaction;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.lifecycle.ViewModelProvider;


import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base class of {@link LocationHwFragment}: creates the fragment's component and injects
 * the fragment when it is attached.
 */
public abstract class BaseAttendanceFragment extends RequestLocationFragment implements GeneratedComponentManager<Object> {
  /**
   * Volatile so the unlocked first read in componentManager() never sees a half-built manager.
   */
  private volatile FragmentComponentManager componentManager;

  // Guards the lazy creation of componentManager.
  private final Object componentManagerLock = new Object();

  /**
   * Context wrapper returned by {@link #getContext()}; set on the first attach, which also
   * triggers injection.
   */
  private ContextWrapper componentContext;

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  /**
   * Builds the manager once per fragment instance, even with concurrent callers.
   */
  protected final FragmentComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /** Creates a new component manager. */
  protected FragmentComponentManager createComponentManager() {
    return new FragmentComponentManager(this);
  }

  /**
   * Both onAttach overloads call injectIfNeeded, and its null check limits injection to one run
   * per instance.
   */
  @CallSuper
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    injectIfNeeded();

  }

  @SuppressWarnings("deprecation")
  @CallSuper
  @Override
  @MainThread
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // A retained fragment must not be attached again to a different activity.
    Preconditions.checkState(
        componentContext == null
            || FragmentComponentManager.findActivity(componentContext) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be"
            + " retained.");
    injectIfNeeded();
  }

  private void injectIfNeeded() {
    if (componentContext == null) {
      // super.getContext() is needed because this class's getContext() returns componentContext,
      // which is still null here. componentContext is never cleared, so a later reattach does not
      // inject again.
      componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      inject();
    }
  }

  /** Wraps the inflater's context with this fragment's component context. */
  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    // Views inflated from this fragment get a context that carries its component.
    return LayoutInflater.from(FragmentComponentManager.createContextWrapper(super.onGetLayoutInflater(savedInstanceState), this));
  }

  @Override
  public Context getContext() {
    // Null until the fragment has been attached.
    return componentContext;
  }

  @Override public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    ViewModelProvider.Factory fragmentFactory = DefaultViewModelFactories.getFragmentFactory(this);
    // Falls back to the inherited factory when no fragment factory is returned.
    return fragmentFactory != null ? fragmentFactory : super.getDefaultViewModelProviderFactory();
  }

  /**
   * Relies on FragmentC implementing LocationCheckFragmentEntryPoint and on this instance being a
   * LocationHwFragment.
   */
  protected void inject() {
    ((LocationCheckFragmentEntryPoint) generatedComponent()).injectLocationHwFragment(UnsafeCasts.<LocationHwFragment>unsafeCast(this));
  }
}
