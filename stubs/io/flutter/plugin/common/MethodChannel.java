// Stand-in for the Flutter embedding (the Flutter engine is a host program these machines lack).
package io.flutter.plugin.common;

/** A named channel on which Dart calls methods of the app. */
public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * There is no invokeMethod here, so unlike Flutter's MethodChannel the app cannot call into
     * Dart.
     */
    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of this channel's calls; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one call: exactly one of these is called. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
