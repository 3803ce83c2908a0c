package io.weldaria.terminalsdk

/**
 * Watchdog: recovers the reader stage that has stalled.
 */
internal class ReaderStageWatchdogRecover(
    private val terminal: Terminal,
    private val stage: String,
) : Function0<Unit> {
    override fun invoke() {
        // Only the stage name is passed. The recovery itself is done by Terminal.
        terminal.recoverWedgedReaderStage(stage)
    }
}
