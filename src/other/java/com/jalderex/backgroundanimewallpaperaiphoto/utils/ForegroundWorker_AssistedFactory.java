/*
 * Narrows WorkerAssistedFactory to ForegroundWorker so that this worker's factory can be bound by
 * type.
 */
package com.jalderex.backgroundanimewallpaperaiphoto.utils;

import androidx.hilt.work.WorkerAssistedFactory;

public interface ForegroundWorker_AssistedFactory
    extends WorkerAssistedFactory<ForegroundWorker> { }
