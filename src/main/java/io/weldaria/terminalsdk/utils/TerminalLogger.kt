package io.weldaria.terminalsdk.utils

import android.util.Log

/**
 * TerminalLogger object provides logging utilities for production and debug environments.
 */
internal object TerminalLogger {

    private const val TAG = "TerminalSDK" // Tag for logging
    private var isLoggingEnabled = false // Flag to enable or disable logging
    private var minLogLevel = Log.ERROR // Default minimum log level
    private var isSentryEnabled = false // Flag to enable or disable Sentry logging

    /**
     * Initializes the logger with a given configuration.
     *
     * @param config The configuration object containing the debug mode flag.
     */
    fun init(config: Config) {
        // Flags are only set, never cleared. Before init nothing is logged, and a debug init
        // followed by a release init leaves both outputs on.
        when (config.isDebugMode) {
            true -> {
                isLoggingEnabled = true
                minLogLevel = Log.VERBOSE
            }

            // Release mode leaves Logcat off and minLogLevel at ERROR, so all output goes to crash
            // reporting.
            false -> {
                isSentryEnabled = true
            }
        }
    }

    // Private method to print log based on the level and enabled status
    private fun log(priority: Int, message: String) {
        // Branches are exclusive: when both outputs are on, Logcat wins, and a message below
        // minLogLevel falls through to crash reporting.
        when {
            isLoggingEnabled && priority >= minLogLevel -> {
                Log.println(priority, TAG, message)
            }

            isSentryEnabled -> {
                CrashReportingHelper.log(message, priority, TAG)
            }
        }
    }

    // Private method to log a Throwable
    private fun log(throwable: Throwable) {
        val stackTrace = Log.getStackTraceString(throwable)
        when {
            isLoggingEnabled -> {
                Log.println(Log.ERROR, TAG, stackTrace)
            }

            isSentryEnabled -> {
                CrashReportingHelper.captureException(throwable)
            }
        }
    }

    private fun log(message: String, throwable: Throwable) {
        when {
            isLoggingEnabled -> {
                val stackTrace = Log.getStackTraceString(throwable)
                val logMessage = "$message\n$stackTrace"
                Log.println(Log.ERROR, TAG, logMessage)
            }

            isSentryEnabled -> {
                // The message is recorded as a breadcrumb ahead of the capture rather than as a
                // separate event.
                CrashReportingHelper.addBreadcrumb(TAG, message, "ERROR")
                CrashReportingHelper.captureException(throwable)
            }
        }
    }

    /**
     * Null input is ignored; these return null instead of Unit.
     */
    @JvmStatic
    fun d(message: String?) = message?.let { log(Log.DEBUG, it) }

    @JvmStatic
    fun i(message: String?) = message?.let { log(Log.INFO, it) }

    @JvmStatic
    fun w(message: String?) = message?.let { log(Log.WARN, it) }

    @JvmStatic
    fun e(message: String?) = message?.let { log(Log.ERROR, it) }

    @JvmStatic
    fun e(throwable: Throwable?) = throwable?.let { log(it) }

    @JvmStatic
    fun e(message: String, throwable: Throwable) {
        log(message, throwable)
    }
}
