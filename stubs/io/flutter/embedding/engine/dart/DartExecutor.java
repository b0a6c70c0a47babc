// Stand-in for the Flutter embedding (the Flutter engine is a host program these machines lack).
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's messenger, which also plays the Dart side: it calls methods on named method
 * channels, listens on every event channel as soon as a stream handler is set, and plays
 * calls read from a JSON file. Values pass as plain Java objects.
 */
public final class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> events = new ConcurrentHashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    /** Dart listens at once: each event is recorded and printed. */
    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler != null) {
            handler.onListen(null, event -> {
                getEvents(channel).add(event);
                System.out.println("event " + channel + ": " + event);
            });
        }
    }

    /** The events received so far on channel, in order (a live list). */
    public List<Object> getEvents(String channel) {
        return events.computeIfAbsent(channel, name -> new CopyOnWriteArrayList<>());
    }

    /**
     * Calls method on channel with arguments (usually a Map) and returns the handler's reply.
     * No handler gives notImplemented; an exception thrown by the handler gives error "error".
     */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            Log.w(TAG, "Call " + method + " threw", e);
            // Flutter's channel also answers a throwing handler with code "error", but it uses the
            // exception's message and passes its stack trace as details; here the message is the
            // exception's toString and there are no details.
            reply.error("error", String.valueOf(e), null);
        }
        // The reply is read as soon as onMethodCall returns, whereas Flutter lets a handler answer
        // later. A handler that answers afterwards leaves kind null here, printed as "no reply" by
        // playCalls, until it calls the Reply.
        return reply;
    }

    /**
     * Sends the calls in the JSON file at path, an array of {"method": ..., "arguments": {...}},
     * in order on channel, printing one line per call and running afterEachCall (the caller's
     * pause, as Dart awaits each reply); returns the replies.
     */
    public List<Reply> playCalls(String channel, String path, Runnable afterEachCall)
            throws IOException, JSONException {
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        List<Reply> replies = new ArrayList<>();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String method = call.getString("method");
            Reply reply = invokeMethod(channel, method, fromJson(call.opt("arguments")));
            System.out.println("call " + method + " -> " + reply);
            replies.add(reply);
            afterEachCall.run();
        }
        return replies;
    }

    /** JSON as Dart would send it: objects to HashMap, arrays to ArrayList, null to null. */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // org.json already reads whole numbers as Integer (Long if too big), others as Double.
        return value == JSONObject.NULL ? null : value;
    }

    /** The reply to one call: kind is "success", "error" or "notImplemented" (null: none yet). */
    public static final class Reply implements MethodChannel.Result {
        private String kind;
        private Object value;
        private String errorCode;
        private String errorMessage;

        @Override
        public void success(Object result) {
            // A later success, error or notImplemented overwrites the earlier one, whereas Flutter
            // throws IllegalStateException on a second reply to the same call.
            kind = "success";
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            kind = "error";
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        public String getKind() {
            return kind;
        }

        public Object getValue() {
            return value;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public String toString() {
            if ("success".equals(kind)) {
                return "success " + value;
            }
            if ("error".equals(kind)) {
                return "error " + errorCode + ": " + errorMessage;
            }
            return kind == null ? "no reply" : kind;
        }
    }
}
