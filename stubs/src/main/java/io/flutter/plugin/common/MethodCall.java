// Stand-in of the Flutter engine's MethodCall for the build and tests: a method name and its arguments,
// as a call from Dart reaches the platform side.
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
