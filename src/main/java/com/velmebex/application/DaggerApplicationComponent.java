/*
 * Dagger component tree for the application. The application component builds activity-retained
 * and service components; the retained one builds activity components, and each activity component
 * builds view and fragment components, while fragments build view-with-fragment components. Every
 * builder rejects a null argument, and build fails if the argument was never given. The activity
 * component hands out ViewModel factories backed by a map from ViewModel class names to providers,
 * which create attendance and odometer factories and their repositories anew on each get. The
 * injection methods shown perform no work.
 */
package com.velmebex.application;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.hilt.lifecycle.ViewModelAssistedFactory;
import androidx.hilt.lifecycle.ViewModelFactoryModules_ActivityModule_ProvideFactoryFactory;
import androidx.hilt.lifecycle.ViewModelFactoryModules_FragmentModule_ProvideFactoryFactory;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.velmebex.BackYardShellActivity;
import com.velmebex.backyard.attendance.AttendanceFragment;
import com.velmebex.backyard.attendance.AttendanceViewModelFactory;
import com.velmebex.backyard.attendance.AttendanceViewModelFactory_Factory;
import com.velmebex.backyard.attendance.DistinguishFragment;
import com.velmebex.backyard.attendance.loaction.LocationActivity;
import com.velmebex.backyard.attendance.loaction.LocationFragment;
import com.velmebex.backyard.attendance.loaction.LocationHwFragment;
import com.velmebex.backyard.mileage.OdometerViewModelFactory;
import com.velmebex.backyard.mileage.OdometerViewModelFactoryFactory;
import com.velmebex.express.attendance.AttendanceDataSource;
import com.velmebex.express.attendance.AttendanceRepository;
import com.velmebex.express.odometer.OdometerDataSource;
import com.velmebex.express.odometer.OdometerRepository;

import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * Holds only the application context module, which supplies the Application object to every
 * ViewModel factory built below.
 */
public final class DaggerApplicationComponent extends HiltComponents.ApplicationC {
    private final ApplicationContextModule applicationContextModule;

    /**
     * The constructor is private, so instances come only from Builder.build.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void injectKitApplication(KitApplication kitApplication) {
    }

    @Override
    public dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder retainedComponentBuilder() {
        // Each call returns a new builder, and each build returns a new retained component;
        // nothing is cached at this level.
        return new ActivityRetainedComponentBuilder();
    }

    @Override
    public dagger.hilt.android.internal.builders.ServiceComponentBuilder serviceComponentBuilder() {
        return new ServiceComponentBuilder();
    }

    private DaggerApplicationComponent(ApplicationContextModule applicationContextModule) {
        this.applicationContextModule = applicationContextModule;
    }

    public static final class Builder {
        private ApplicationContextModule applicationContextModule;

        private Builder() {
        }

        public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
            // checkNotNull throws on null, so the module can only be replaced by another non-null
            // one.
            this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
            return this;
        }

        public HiltComponents.ApplicationC build() {
            // Fails when applicationContextModule was never called, since the component cannot
            // supply the Application without it.
            Preconditions.checkBuilderRequirement(this.applicationContextModule, ApplicationContextModule.class);
            return new DaggerApplicationComponent(this.applicationContextModule);
        }
    }

    private final class ActivityRetainedComponentBuilder implements HiltComponents.ActivityRetainedC.Builder {
        @Override
        public HiltComponents.ActivityRetainedC build() {
            // Being an inner class of the application component, every retained component reaches
            // the outer applicationContextModule.
            return new ActivityRetainedComponentImpl();
        }
    }

    private final class ActivityRetainedComponentImpl extends HiltComponents.ActivityRetainedC {

        private final class ActivityComponentBuilder implements HiltComponents.ActivityC.Builder {
            private Activity activity;

            @Override
            public ActivityComponentBuilder activity(Activity activity) {
                this.activity = Preconditions.checkNotNull(activity);
                return this;
            }

            @Override
            public HiltComponents.ActivityC build() {
                // Fails when activity was never set, the same rule as the other builders.
                Preconditions.checkBuilderRequirement(this.activity, Activity.class);
                return new ActivityComponentImpl(this.activity);
            }
        }

        @Override
        public dagger.hilt.android.internal.builders.ActivityComponentBuilder activityComponentBuilder() {
            return new ActivityComponentBuilder();
        }

        /**
         * One instance per built activity component. Its four provider fields are filled on first
         * request and then reused, while the objects those providers return are not.
         */
        private final class ActivityComponentImpl extends HiltComponents.ActivityC {
            /**
             * Each provider field is read and written without a lock; two racing threads can each
             * create a SwitchingProvider, and either behaves the same since it holds only its id.
             */
            private volatile Provider<OdometerViewModelFactory> odometerViewModelProvider;
            private volatile Provider<AttendanceRepository> attendanceRepositoryProvider;
            private volatile Provider<AttendanceViewModelFactory> attendancePresenterProvider;
            private volatile Provider<OdometerRepository> odometerRepositoryProvider;
            private final Activity activity;

            @Override
            public dagger.hilt.android.internal.builders.FragmentComponentBuilder fragmentComponentBuilder() {
                return new FragmentComponentBuilder();
            }

            private ActivityComponentImpl(Activity activity) {
                this.activity = activity;
            }

            private AttendanceRepository createAttendanceRepository() {
                // A new repository with a new data source on every call; nothing here keeps an
                // earlier instance.
                return new AttendanceRepository(new AttendanceDataSource());
            }

            private Provider<AttendanceRepository> getAttendanceRepositoryProvider() {
                // Reads the volatile field once into a local so the null check and the return use
                // the same value.
                Object provider = this.attendanceRepositoryProvider;
                if (provider == null) {
                    // Id 1 makes SwitchingProvider.get call createAttendanceRepository.
                    provider = new SwitchingProvider(1);
                    this.attendanceRepositoryProvider = (Provider<AttendanceRepository>) provider;
                }
                return (Provider<AttendanceRepository>) provider;
            }

            private AttendanceViewModelFactory createAttendancePresenter() {
                // The factory receives the repository provider rather than an instance; each get
                // on it yields a fresh repository.
                return AttendanceViewModelFactory_Factory.newInstance(getAttendanceRepositoryProvider());
            }

            private Provider<AttendanceViewModelFactory> getAttendancePresenterProvider() {
                Object provider = this.attendancePresenterProvider;
                if (provider == null) {
                    // Id 0 maps to createAttendancePresenter in SwitchingProvider.get.
                    provider = new SwitchingProvider(0);
                    this.attendancePresenterProvider = (Provider<AttendanceViewModelFactory>) provider;
                }
                return (Provider<AttendanceViewModelFactory>) provider;
            }

            private OdometerRepository createOdometerRepository() {
                return new OdometerRepository(new OdometerDataSource());
            }

            private Provider<OdometerRepository> getOdometerRepositoryProvider() {
                Object provider = this.odometerRepositoryProvider;
                if (provider == null) {
                    // Id 3 maps to createOdometerRepository.
                    provider = new SwitchingProvider(3);
                    this.odometerRepositoryProvider = (Provider<OdometerRepository>) provider;
                }
                return (Provider<OdometerRepository>) provider;
            }

            private OdometerViewModelFactory createOdometerPresenter() {
                // As with attendance, the odometer factory gets the repository provider, whose get
                // builds a new repository each time.
                return OdometerViewModelFactoryFactory.newInstance(getOdometerRepositoryProvider());
            }

            private Provider<OdometerViewModelFactory> getOdometerViewModelProvider() {
                Object provider = this.odometerViewModelProvider;
                if (provider == null) {
                    // Id 2 maps to createOdometerPresenter.
                    provider = new SwitchingProvider(2);
                    this.odometerViewModelProvider = (Provider<OdometerViewModelFactory>) provider;
                }
                return (Provider<OdometerViewModelFactory>) provider;
            }

            @Override
            public dagger.hilt.android.internal.builders.ViewComponentBuilder viewComponentBuilder() {
                return new ViewComponentBuilder();
            }

            @Override
            public Set<ViewModelProvider.Factory> getActivityViewModelFactory() {
                // Returns a one-element set holding a factory built anew on each call.
                return Collections.singleton(createActivityViewModelFactory());
            }

            private ViewModelProvider.Factory createActivityViewModelFactory() {
                // Combines this activity, the Application taken from the outer context module and
                // the ViewModel map into one ViewModelProvider.Factory.
                return ViewModelFactoryModules_ActivityModule_ProvideFactoryFactory.provideFactory(activity, ApplicationContextModule_ProvideApplicationFactory.provideApplication(DaggerApplicationComponent.this.applicationContextModule), getViewModelMap());
            }

            /**
             * Empty body, so BackYardShellActivity receives no members from this component.
             */
            @Override
            public void injectBackYardShellActivity(BackYardShellActivity backYardShellActivity) {
            }

            /**
             * Empty body, so LocationActivity receives no members from this component.
             */
            @Override
            public void injectLocationActivity(LocationActivity locationActivity) {
            }

            private final class FragmentComponentBuilder implements HiltComponents.FragmentC.Builder {
                private Fragment fragment;

                @Override
                public FragmentComponentBuilder fragment(Fragment fragment) {
                    this.fragment = Preconditions.checkNotNull(fragment);
                    return this;
                }

                @Override
                public HiltComponents.FragmentC build() {
                    // Fails when fragment was never set.
                    Preconditions.checkBuilderRequirement(this.fragment, Fragment.class);
                    return new FragmentComponentImpl(this.fragment);
                }
            }

            @SuppressWarnings("unchecked")
            private Map<String, Provider<ViewModelAssistedFactory<? extends ViewModel>>> getViewModelMap() {
                // Builds a new two-entry map on each call, keyed by fully qualified ViewModel
                // class name. The raw Provider casts let the typed providers stand in for the
                // map's assisted-factory value type.
                return MapBuilder.<String,
                            Provider<ViewModelAssistedFactory<? extends ViewModel>>>newMapBuilder(2).put("com.velmebex.backyard.attendance.AttendanceViewModel", (Provider) getAttendancePresenterProvider()).put("com.velmebex.backyard.mileage.OdometerViewModel", (Provider) getOdometerViewModelProvider()).build();
            }

            /**
             * One provider class serves all four bindings: the id chosen at construction picks
             * which create method get calls, and get builds a new object each time.
             */
            private final class SwitchingProvider<T> implements Provider<T> {
                private final int providerId;

                SwitchingProvider(int id) {
                    this.providerId = id;
                }

                @SuppressWarnings("unchecked")
                @Override
                public T get() {
                    int id = this.providerId;
                    if (id == 0) {
                        return (T) ActivityComponentImpl.this.createAttendancePresenter();
                    } else if (id == 1) {
                        return (T) ActivityComponentImpl.this.createAttendanceRepository();
                    } else if (id == 2) {
                        return (T) ActivityComponentImpl.this.createOdometerPresenter();
                    } else if (id == 3) {
                        return (T) ActivityComponentImpl.this.createOdometerRepository();
                    } else {
                        // This component only passes ids 0 to 3; any other id throws with the id
                        // as the message.
                        throw new AssertionError(this.providerId);
                    }
                }
            }

            private final class ViewComponentBuilder implements HiltComponents.ViewC.Builder {
                private View view;

                @Override
                public ViewComponentBuilder view(View view) {
                    this.view = Preconditions.checkNotNull(view);
                    return this;
                }

                @Override
                public HiltComponents.ViewC build() {
                    Preconditions.checkBuilderRequirement(this.view, View.class);
                    return new ViewComponentImpl(this.view);
                }
            }

            private final class ViewComponentImpl extends HiltComponents.ViewC {
                /**
                 * The view is accepted but not stored; this component provides nothing.
                 */
                private ViewComponentImpl(View view) {
                }
            }

            private final class FragmentComponentImpl extends HiltComponents.FragmentC {
                private ViewModelProvider.Factory createFragmentViewModelFactory() {
                    // Uses the same map as the activity factory but is tied to this fragment, so
                    // fragment and activity ViewModels share the attendance and odometer bindings.
                    return ViewModelFactoryModules_FragmentModule_ProvideFactoryFactory.provideFactory(fragment, ApplicationContextModule_ProvideApplicationFactory.provideApplication(DaggerApplicationComponent.this.applicationContextModule), ActivityComponentImpl.this.getViewModelMap());
                }

                private final Fragment fragment;

                @Override
                public dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
                    return new ViewWithFragmentComponentBuilder();
                }

                @Override
                public Set<ViewModelProvider.Factory> getFragmentViewModelFactory() {
                    return Collections.singleton(createFragmentViewModelFactory());
                }

                private final class ViewWithFragmentComponentImpl extends HiltComponents.ViewWithFragmentC {
                    private ViewWithFragmentComponentImpl(View view) {
                    }
                }

                /**
                 * The four fragment inject methods are empty, so fragments receive no members from
                 * this component.
                 */
                @Override
                public void injectAttendanceFragment(AttendanceFragment attendanceFragment) {
                }

                @Override
                public void injectDistinguishFragment(DistinguishFragment distinguishFragment) {
                }

                @Override
                public void injectLocationFragment(LocationFragment locationFragment) {
                }

                @Override
                public void injectLocationHwFragment(LocationHwFragment locationHwFragment) {
                }

                private FragmentComponentImpl(Fragment fragment) {
                    // Stored for createFragmentViewModelFactory, the only reader of this field.
                    this.fragment = fragment;
                }

                private final class ViewWithFragmentComponentBuilder implements HiltComponents.ViewWithFragmentC.Builder {
                    private View view;

                    @Override
                    public ViewWithFragmentComponentBuilder view(View view) {
                        this.view = Preconditions.checkNotNull(view);
                        return this;
                    }

                    @Override
                    public HiltComponents.ViewWithFragmentC build() {
                        Preconditions.checkBuilderRequirement(this.view, View.class);
                        // Like ViewComponentImpl, the resulting component ignores the view it is
                        // given.
                        return new ViewWithFragmentComponentImpl(this.view);
                    }
                }
            }
        }
    }

    private final class ServiceComponentBuilder implements HiltComponents.ServiceC.Builder {
        private Service service;

        @Override
        public ServiceComponentBuilder service(Service service) {
            this.service = Preconditions.checkNotNull(service);
            return this;
        }

        @Override
        public HiltComponents.ServiceC build() {
            Preconditions.checkBuilderRequirement(this.service, Service.class);
            return new ServiceComponentImpl(this.service);
        }
    }

    private final class ServiceComponentImpl extends HiltComponents.ServiceC {
        /**
         * Service components store nothing; the builder only checks the service for null.
         */
        private ServiceComponentImpl(Service service) {
        }
    }
}
