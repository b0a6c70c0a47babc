/*
 * Presents the ForegroundWorker assisted factory as a plain WorkerAssistedFactory through bind,
 * widening its type for injection.
 */
package com.jalderex.backgroundanimewallpaperaiphoto.utils;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

public interface ForegroundWorker_HiltModule {

  WorkerAssistedFactory<? extends ListenableWorker> bind(
      ForegroundWorker_AssistedFactory factory);
}
