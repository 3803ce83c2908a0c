package io.weldaria.softpos.kernelsdk

/**
 * Installs the given handler as the default uncaught exception handler.
 */
@JvmSynthetic
internal val DefaultCrashHandlerSetter: (Thread.UncaughtExceptionHandler) -> Unit = {
    Thread.setDefaultUncaughtExceptionHandler(it)
}
