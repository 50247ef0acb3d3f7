// Stand-in for the Flutter embedding, which no registry serves. It keeps each channel's handlers by
// channel name and is the Dart end: the Dart side's calls, replies and events pass through it as
// plain Java objects (String, Integer, Boolean, Map), with no codec.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    /** What the Dart side hears of the methods that the Java side invokes on it. */
    public interface DartMethodListener {
        void onMethod(String channel, String method, Object arguments);
    }

    /** One call's reply as the Dart side sees it. */
    public static class Reply implements MethodChannel.Result {
        public boolean replied;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            replied = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            replied = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public String toString() {
            if (!replied) {
                return "no reply";
            }
            return errorCode != null ? "error " + errorCode + " " + errorMessage : "success: " + value;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private DartMethodListener dartMethodListener;

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        if (dartMethodListener != null) {
            dartMethodListener.onMethod(channel, method, arguments);
        }
    }

    /** The Dart side calls METHOD on CHANNEL; a channel without a handler gives no reply. */
    public Reply callMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler != null) {
            // The handler runs at once on the caller's thread, so a synchronous answer is already
            // in the Reply on return. In Flutter the call arrives as an encoded message and the
            // result reaches Dart asynchronously.
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The Dart side listens on an event channel; its events reach EVENTS. */
    public void listen(String channel, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(null, events);
        }
    }

    public void setDartMethodListener(DartMethodListener listener) {
        dartMethodListener = listener;
    }
}
