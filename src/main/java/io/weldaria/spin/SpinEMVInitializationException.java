/*
 * Unchecked exception that createInstance throws, keeping the native failure as its cause.
 */
package io.weldaria.spin;

public class SpinEMVInitializationException extends RuntimeException {
    public SpinEMVInitializationException(String str, Throwable th) {
        super(str, th);
    }
}
