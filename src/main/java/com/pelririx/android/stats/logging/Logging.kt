/*
 * logd builds its message only while debugging is on, because the lambda is inlined. loge always
 * logs, with the throwable.
 */
package com.pelririx.android.stats.logging

import android.util.Log

/**
 * Holds the SDK's log switch: debug lines are written only while it is on.
 */
object StatsLogger {
    const val TAG = "PelririxStats"
    var isDebugEnabled = false
}

inline fun logd(message: () -> String) {
    if (StatsLogger.isDebugEnabled) Log.d(StatsLogger.TAG, message())
}

inline fun loge(e: Throwable?, message: () -> String) {
    Log.e(StatsLogger.TAG, message(), e)
}
