// Stand-in for the Flutter embedding (the Flutter engine is a host program these machines lack).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * An activity that owns a FlutterEngine: created with the app's plug-ins in onCreate, and
 * its plug-ins detached in onDestroy.
 */
public class FlutterActivity extends Activity {
    private static final String TAG = "FlutterActivity";
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter, no view is set and no Dart code runs; the activity only holds the engine
        // and its plug-ins.
        flutterEngine = new FlutterEngine(this);
        registerGeneratedPlugins(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.destroy();
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** The registrant is generated app code, so it is found by name. */
    private static void registerGeneratedPlugins(FlutterEngine engine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, engine);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "No plug-ins registered: " + e);
        }
    }
}
