/*
 * Records debug tracking entries for events, screens, errors, user and terminal details as
 * LogRecord objects, and hands them to a sink set by initialize. Each public method does nothing
 * unless logging was enabled when the object loaded. When enabled, it builds a string map and
 * calls buildLog, which adds process uptime, a timestamp and a random id. Any failure inside,
 * including a sink that was never set, is caught and sent to Timber.
 */
package io.weldaria.terminalsdk.utils

import android.os.Process
import android.os.SystemClock
import io.weldaria.terminalsdk.data.dto.LogRecord
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import timber.log.Timber

internal object Tracker {
    /**
     * Read once when the object is first used, so later changes to the enabler are not seen here.
     */
    private val isDebug = LoggerEnabler.enableLogs
    /**
     * Must be set through initialize before any tracking call; otherwise reading it throws, and
     * the callers' catch blocks swallow that.
     */
    private lateinit var addLog: (LogRecord) -> Unit
    fun initialize(addLog: (LogRecord) -> Unit) {
        this.addLog = addLog
    }

    fun event(
        event: String,
        data: Map<String, String?>
    ) {
        if (isDebug) {
            try {
                // Null values in data are dropped later by buildLog.
                buildLog(event, "Event", data)
            } catch (e: Throwable) {
                Timber.d(e)
            }
        }
    }

    fun screen(
        screenTitle: String,
        data: Map<String, String?>? = null
    ) {
        if (isDebug) {
            try {
                // Milliseconds since this process started; for example, an uptime of 50000 minus a
                // start of 20000 gives "30000".
                val map: MutableMap<String, String> = mutableMapOf("application_uptime" to (SystemClock.uptimeMillis() - Process.getStartUptimeMillis()).toString())
                if (data != null) {
                    map.putAll(data.filterValues { it != null }.mapValues { it.value!! })
                }
                buildLog(screenTitle, "Screen", map)
            } catch (e: Throwable) {
                Timber.d(e)
            }
        }
    }

    fun error(
        error: String,
        data: Map<String, String?>? = null
    ) {
        if (isDebug) {
            try {
                val map: MutableMap<String, String> = mutableMapOf("application_uptime" to (SystemClock.uptimeMillis() - Process.getStartUptimeMillis()).toString())
                if (data != null) {
                    map.putAll(data.filterValues { it != null }.mapValues { it.value!! })
                }
                buildLog(error, "Error", map)
            } catch (e: Throwable) {
                Timber.d(e)
            }
        }
    }

    private fun buildLog(
        log: String,
        type: String,
        map: Map<String, String?>?
    ) {

        // When the caller already supplied application_uptime, the putAll below replaces this
        // value with the caller's, which was computed slightly earlier.
        val logData: MutableMap<String, String> = mutableMapOf("application_uptime" to (SystemClock.uptimeMillis() - Process.getStartUptimeMillis()).toString())
        if (map != null) {
            // Entries with null values are removed first, so the !! cannot fail.
            logData.putAll(map.filterValues { it != null }.mapValues { it.value!! })
        }
        val pattern = "yyyy-MM-dd HH:mm:ss.SSSSSS"
        // The date is formatted in the device's default time zone, with six fractional-second
        // digits.
        val dateTimeFormatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault())
        val formattedDate = dateTimeFormatter.format(Instant.now())
        // The data map is stored in its toString form, like {key=value, key2=value2}.
        addLog(LogRecord(UUID.randomUUID().toString(), log, logData.toString(), type, formattedDate))
    }

    fun setUser(sharedPreferences: TerminalSharedPreferences) {
        if (isDebug) {
            try {
                // Keys whose preference value is null are dropped by buildLog.
                buildLog("set_user", "User", mapOf(
                    "user_name" to sharedPreferences.activeUserName,
                    "user_mobile" to sharedPreferences.activeUserMobile,
                ))
            } catch (e: Throwable) {
                Timber.d(e)
            }
        }
    }

    fun setTerminal(sharedPreferences: TerminalSharedPreferences) {
        if (isDebug) {
            try {
                buildLog("set_terminal", "Terminal", mapOf(
                    "merchant_name_en" to sharedPreferences.activeUserName,
                ))
            } catch (e: Throwable) {
                Timber.d(e)
            }
        }
    }

}
