// Stand-in for the Flutter embedding (the Flutter engine is a host program these machines lack).
package io.flutter.plugin.common;

/**
 * Where channels register their handlers, keyed by channel name. There is no codec: the
 * Dart side (DartExecutor) hands plain Java objects to the handlers.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
