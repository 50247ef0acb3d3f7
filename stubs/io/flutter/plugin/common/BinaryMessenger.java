// Stand-in for the Flutter embedding, which no registry serves. No binary codec here: channel
// calls, replies and events pass as plain Java objects.
package io.flutter.plugin.common;

/**
 * Flutter's BinaryMessenger has none of these three methods.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** The Java side calls a method on the Dart side. */
    void invokeMethod(String channel, String method, Object arguments);
}
