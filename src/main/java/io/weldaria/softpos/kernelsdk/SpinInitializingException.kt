/*
 * A single stateless Throwable whose readResolve makes deserialization return this same instance.
 */
package io.weldaria.softpos.kernelsdk

object SpinInitializingException : Throwable() {
    private fun readResolve(): Any = SpinInitializingException
}
