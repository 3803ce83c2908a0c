package io.weldaria.terminalsdk.listeners

/**
 * Failure delivers a raw Throwable rather than a sealed failure type.
 */
interface TerminalSDKInitializationListener : WeldariaExceptionCallback {

    /**
     * This method is invoked when initialization succeeds.
     */
    fun onInitializationSuccess()

    /**
     * This method is invoked when initialization fails.
     */
    fun onInitializationFailure(throwable: Throwable)
}
