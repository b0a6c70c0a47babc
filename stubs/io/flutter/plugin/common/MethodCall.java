// Stand-in for the Flutter embedding (the Flutter engine is a host program these machines lack).
package io.flutter.plugin.common;

import java.util.Map;

/** A method call from Dart: its name and its arguments (a Map, or null). */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument stored under key, or null when there are no arguments or no such key. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        // Flutter also accepts JSONObject arguments; here non-Map arguments throw
        // ClassCastException.
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
