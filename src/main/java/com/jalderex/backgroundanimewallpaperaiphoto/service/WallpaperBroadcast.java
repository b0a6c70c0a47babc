/*
 * A broadcast receiver whose onReceive only checks that the context and intent it is given are
 * non-null, and otherwise does nothing.
 */
package com.jalderex.backgroundanimewallpaperaiphoto.service;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class WallpaperBroadcast extends android.content.BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");

  }
}
