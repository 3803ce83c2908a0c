// Stand-in of the Flutter engine's MethodChannel (with its Result and MethodCallHandler) for the build and
// tests. There is no engine and no Dart side behind it: calls from Dart are handed to the handler by
// whoever plays the engine (tests call handler.onMethodCall), and invokeMethod goes nowhere unless a
// subclass standing for the Dart side takes the call.
package io.flutter.plugin.common;

public class MethodChannel {
    private final String name;
    private MethodCallHandler handler;

    public MethodChannel(String name) {
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /** Sends an event to the Dart side. */
    public void invokeMethod(String method, Object arguments) {
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
