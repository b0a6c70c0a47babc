// Stand-in for the Flutter embedding (the Flutter engine is a host program these machines lack).
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

/** An engine: its Dart side (DartExecutor, also the messenger) and its plug-ins. */
public final class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PluginRegistry plugins;

    /**
     * The library's constructor registers the generated plug-ins itself; in this stub
     * FlutterActivity does that.
     */
    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor));
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** Detaches every plug-in. */
    public void destroy() {
        plugins.removeAll();
    }
}
