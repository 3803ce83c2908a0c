/*
 * Returns the JVM-wide default uncaught-exception handler each time it is invoked, or null when
 * none is installed.
 */
package io.weldaria.softpos.kernelsdk

internal object DefaultCrashHandlerProvider : () -> Thread.UncaughtExceptionHandler? {

    fun getDefaultHandler(): Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    override fun invoke(): Thread.UncaughtExceptionHandler? {
        return getDefaultHandler()
    }
}
