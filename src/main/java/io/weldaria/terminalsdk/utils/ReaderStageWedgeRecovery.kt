package io.weldaria.terminalsdk.utils

/**
 * Policy and orchestration of the NFC-reader "stage wedge" recovery: when the
 * reader has sat unchanged in one stage, [recover] cancels the read and
 * delivers a terminal timeout through the screen-provided [Hooks].
 */
object ReaderStageWedgeRecovery {

    /** Reader stages for which the recovery applies. */
    private val RECOVERABLE_STAGES: Set<String> = setOf(
        "job-started",
        "reader-waiting",
        "reader-reading",
        "reader-retry",
        "reader-finished",
    )

    /**
     * A null stage is never recoverable.
     */
    fun isRecoverableStage(stage: String?): Boolean =
        stage != null && stage in RECOVERABLE_STAGES

    /** The screen-specific side effects a [recover] call needs. */
    interface Hooks {
        /** Re-check the live screen state: is the reader still stuck in [stage]? */
        fun isStillWedged(stage: String): Boolean

        /** Stop the reader's in-flight read. */
        fun cancelReaderRead()

        /** Complete the pending result as a terminal timeout.
         *  Returns whether the completion was actually delivered. */
        fun deliverTerminalTimeout(stage: String, wedgedMs: Long): Boolean

        /** Record a performed recovery, with whether the timeout was delivered. */
        fun onRecovered(stage: String, wedgedMs: Long, callbackDelivered: Boolean)
    }

    /**
     * Runs the recovery sequence for a reader that has sat unchanged in
     * [stage] for [wedgedMs]: unless [Hooks.isStillWedged] shows the reader
     * moved on, cancels the read ([Hooks.cancelReaderRead]), delivers a
     * terminal timeout ([Hooks.deliverTerminalTimeout]) and reports it via
     * [Hooks.onRecovered]. Returns whether the recovery was performed.
     */
    fun recover(stage: String, wedgedMs: Long, hooks: Hooks): Boolean {
        // Re-checks just before acting, because the reader may have left the stage since the wedge
        // was detected. A false result means nothing was cancelled or delivered.
        if (!hooks.isStillWedged(stage)) return false
        // The read is stopped before the result is completed as a timeout.
        hooks.cancelReaderRead()
        val callbackDelivered = hooks.deliverTerminalTimeout(stage, wedgedMs)
        // Recovery is reported, and true is returned, even when deliverTerminalTimeout returned
        // false.
        hooks.onRecovered(stage, wedgedMs, callbackDelivered)
        return true
    }
}
