/*
 * Holds a process-wide logging flag, set from Config.isDebugMode by init. It stays false until
 * init runs, and only init can change it.
 */
package io.weldaria.terminalsdk.utils

import timber.log.Timber

object LoggerEnabler {
    var enableLogs: Boolean = false
        private set

    fun init(config: Config) {
        enableLogs = config.isDebugMode

            if (enableLogs) {
                Timber.d("LoggerEnabler initialized with debug mode: $enableLogs")
            }

    }
}
