package com.jalderex.backgroundanimewallpaperaiphoto.service;

import android.content.Context;
import android.content.Intent;

import fb.a_2;

public final class WallpaperBroadcast extends android.content.BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
    a_2.Z(context, "context");
    a_2.Z(intent, "intent");

  }
}
