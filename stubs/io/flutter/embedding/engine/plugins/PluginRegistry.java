// Stand-in for the Flutter embedding (the Flutter engine is a host program these machines lack).
package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

/** The plug-ins of one engine: attached when added, detached all together. */
public final class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    /**
     * Duplicates attach again here; Flutter's registry skips a repeated plugin class.
     */
    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    public void removeAll() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
