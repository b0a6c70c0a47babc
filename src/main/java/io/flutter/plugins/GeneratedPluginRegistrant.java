// The Flutter tool generates this file from the app's Android plug-ins.
package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        // A failure is logged under TAG and not rethrown, so engine start-up continues without the
        // plug-in.
        try {
            flutterEngine.getPlugins().add(new com.pelririx.pelririx_billing_stats.PelririxBillingStatsPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin pelririx_billing_stats", e);
        }
    }
}
