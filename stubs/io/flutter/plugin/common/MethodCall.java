// Stand-in for the Flutter embedding, which no registry serves: a method call from the Dart side,
// its arguments a plain Java object.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** Throws ClassCastException when the arguments are neither null nor a Map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter's version also reads org.json JSONObject arguments; this casts to Map only.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }

    public boolean hasArgument(String key) {
        return arguments != null && ((Map<?, ?>) arguments).containsKey(key);
    }
}
