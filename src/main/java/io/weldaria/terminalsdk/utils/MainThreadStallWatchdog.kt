/*
 * Detects main-thread stalls by having a daemon thread post a timestamp update to the main looper
 * every second, then checking how long ago that update last ran. Once the gap reaches five
 * seconds, it reports the stall as a breadcrumb and a captured message that include the main
 * thread's state and top stack frames. While the stall lasts it reports again every ten seconds,
 * and it adds a resolution breadcrumb when the main thread catches up. The atomic ack timestamp is
 * the only state shared between the two threads: the main thread writes it and the watchdog reads
 * it.
 */
package io.weldaria.terminalsdk.utils

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Android ANR watchdog.
 *
 * Detects main-thread stalls that would trigger an Application Not Responding
 * dialog and reports the main thread's state and stack trace as breadcrumbs
 * and a captured message.
 */
internal object MainThreadStallWatchdog {

    /** Stall threshold before we treat it as an ANR-in-progress. */
    private const val STALL_THRESHOLD_MS: Long = 5_000

    /** Poll cadence — small enough to catch a stall just after it starts. */
    private const val POLL_INTERVAL_MS: Long = 1_000

    /** Re-report cadence for an already-detected stall (ongoing diagnostic). */
    private const val ONGOING_REPORT_MS: Long = 10_000

    private val started = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Uptime of the last time a posted ack ran on the main thread; it is atomic because the main
     * thread writes it and the watchdog thread reads it.
     */
    private val lastAckUptimeMs = AtomicLong(0L)

    /**
     * Idempotent.
     */
    fun start() {
        // Only the first caller flips the flag and gets a thread, so later calls return without
        // starting a second loop.
        if (!started.compareAndSet(false, true)) return

        // Seeded with the current uptime; left at 0, the first check would see the whole uptime
        // since boot as a gap and report a stall at once.
        lastAckUptimeMs.set(SystemClock.uptimeMillis())
        Thread(::loop, "weldaria-anr-watchdog").apply {
            // Daemon, so this endless loop never keeps the process's JVM from exiting.
            isDaemon = true
            start()
        }
    }

    private fun loop() {
        var stallStartMs = 0L
        var lastReportMs = 0L
        var stalled = false

        while (true) {
            try {
                // A fresh ack is posted every cycle; while the main thread is blocked these pile
                // up unrun, so the timestamp stays old and the gap grows.
                mainHandler.post { lastAckUptimeMs.set(SystemClock.uptimeMillis()) }
                Thread.sleep(POLL_INTERVAL_MS)

                val now = SystemClock.uptimeMillis()
                val elapsedSinceAck = now - lastAckUptimeMs.get()

                if (elapsedSinceAck >= STALL_THRESHOLD_MS) {
                    if (!stalled) {
                        stalled = true
                        // The stall start is back-dated to the last ack, for example ack at
                        // 10,000, now 15,200: elapsed is 5,200 and the start is 10,000.
                        stallStartMs = now - elapsedSinceAck
                        report(elapsedSinceAck, firstReport = true)
                        lastReportMs = now
                    } else if (now - lastReportMs >= ONGOING_REPORT_MS) {
                        // Follow-up reports carry the total since the stall began and come at
                        // least 10 s apart, even though polling continues every second.
                        report(now - stallStartMs, firstReport = false)
                        lastReportMs = now
                    }
                } else if (stalled) {
                    stalled = false
                    // The total runs from the last ack before the stall to this poll, so it
                    // includes the five-second detection window.
                    val totalStallMs = now - stallStartMs
                    runCatching {
                        CrashReportingHelper.addBreadcrumb(
                            category = "anr",
                            message = "main-thread-stall resolved after ${totalStallMs}ms",
                            levelName = "WARNING",
                        )
                    }
                }
            } catch (_: InterruptedException) {
                // Only an interrupt, which can come from sleep, ends the loop and lets the thread
                // exit; every other throwable is swallowed below.
                break
            } catch (_: Throwable) {
                // Never let the watchdog crash. Wait for the next cycle.
            }
        }
    }

    /**
     * The stack is read from the watchdog thread at report time and trimmed to its top 24 frames;
     * runCatching keeps any reporting failure out of the loop.
     */
    private fun report(stalledMs: Long, firstReport: Boolean) {
        runCatching {
            val mainThread = Looper.getMainLooper().thread
            val mainStack = mainThread.stackTrace
                .take(24)
                .joinToString("\n") { element ->
                    "  at ${element.className}.${element.methodName}(${element.fileName}:${element.lineNumber})"
                }

            CrashReportingHelper.addBreadcrumb(
                category = "anr",
                message = "main-thread-stall ${if (firstReport) "detected" else "ongoing"} >${stalledMs}ms",
                levelName = "ERROR",
            )

            // The message names the fixed threshold, while the measured duration, tier and thread
            // state go in the extras.
            CrashReportingHelper.captureMessage(
                msg = "anr: main thread blocked >${STALL_THRESHOLD_MS}ms",
                levelName = "ERROR",
                extras = mapOf(
                    "stalled_ms" to stalledMs.toString(),
                    "tier" to if (firstReport) "detected" else "ongoing",
                    "main_thread_state" to mainThread.state.name,
                    "main_thread_stack" to mainStack,
                ),
            )
        }
    }
}
