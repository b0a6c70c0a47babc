// Stand-in for the Flutter embedding (the Flutter engine is a host program these machines lack).
package io.flutter.plugin.common;

/** A named channel on which the app streams events to Dart. */
public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler Dart listens through; null removes it. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Flutter's EventSink also has error and endOfStream; only success exists here.
     */
    public interface EventSink {
        void success(Object event);
    }
}
