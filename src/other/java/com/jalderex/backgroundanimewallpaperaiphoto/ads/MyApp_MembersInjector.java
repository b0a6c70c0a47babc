/*
 * Fills MyApp's workerFactory field under Dagger's MembersInjector contract. The instance keeps a
 * Provider, and each injectMembers call asks it for a HiltWorkerFactory and assigns the result
 * through the static injectWorkerFactory.
 */
package com.jalderex.backgroundanimewallpaperaiphoto.ads;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MyApp_MembersInjector implements MembersInjector {
    private final Provider workerFactoryProvider;

    public MyApp_MembersInjector(Provider workerFactoryProvider) {
        this.workerFactoryProvider = workerFactoryProvider;
    }

    public static MembersInjector create(Provider workerFactoryProvider) {
        return new MyApp_MembersInjector(workerFactoryProvider);
    }

    public static void injectWorkerFactory(MyApp instance, HiltWorkerFactory workerFactory) {
        instance.workerFactory = workerFactory;
    }

    public void injectMembers(MyApp instance) {
        injectWorkerFactory(instance, (HiltWorkerFactory) workerFactoryProvider.get());
    }

    @Override
    public void injectMembers(Object obj) {
        // The cast is unchecked, so passing anything other than a MyApp throws ClassCastException.
        injectMembers((MyApp) obj);
    }
}
