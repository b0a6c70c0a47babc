/*
 * Adapts the delegate worker factory to the assisted-factory interface, so a worker can be built
 * from a context and work parameters supplied at run time; create forwards both arguments to the
 * delegate unchanged.
 */
package com.jalderex.backgroundanimewallpaperaiphoto.utils;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ForegroundWorker_AssistedFactory_Impl implements ForegroundWorker_AssistedFactory {
    private final ForegroundWorker_Factory delegateFactory;

    public ForegroundWorker_AssistedFactory_Impl(ForegroundWorker_Factory delegateFactory) {
        this.delegateFactory = delegateFactory;
    }

    @Override // androidx.hilt.work.WorkerAssistedFactory
    public ForegroundWorker create(Context context, WorkerParameters workerParameters) {
        // No state is kept here beyond the delegate.
        return this.delegateFactory.get(context, workerParameters);
    }

    /**
     * Wraps the implementation so it can be handed out where a provider is expected.
     */
    public static Provider create(ForegroundWorker_Factory delegateFactory) {
        // The returned provider hands back this one instance on every get, so all callers share
        // one factory.
        return InstanceFactory.create(new ForegroundWorker_AssistedFactory_Impl(delegateFactory));
    }
}
