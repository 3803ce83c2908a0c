package io.weldaria.terminalsdk.utils

/**
 * A thin indirection so code in the SDK can tag/snapshot the currently
 * in-flight operation without depending on any telemetry library.
 *
 * Every sink is unset by default. A consuming app opts in by supplying its
 * own sinks, e.g.:
 * ```
 * ReaderTelemetry.setTagSink = { key, value -> tracker.setKey(key, value) }
 * ReaderTelemetry.clearTagsSink = { keys -> keys.forEach { tracker.setKey(it, "") } }
 * ```
 * If no sink is registered, the corresponding calls do nothing.
 */
object ReaderTelemetry {

    /** Receives key/value context tags for the current operation. */
    @JvmStatic
    @Volatile
    var setTagSink: ((String, String?) -> Unit)? = null

    /** Receives the tag keys to clear from the current operation's context. */
    @JvmStatic
    @Volatile
    var clearTagsSink: ((Array<out String>) -> Unit)? = null

    /** Receives the reason whenever a stuck-state snapshot is requested. */
    @JvmStatic
    @Volatile
    var stuckSnapshotSink: ((String) -> Unit)? = null

    /** Tags a single key/value, if a [setTagSink] has been registered. Never throws. */
    @JvmStatic
    fun setTransactionTag(key: String, value: String?) {
        // let reads the volatile sink once, so clearing it concurrently cannot null it mid-call.
        // runCatching swallows the sink's exceptions so telemetry never breaks the caller.
        setTagSink?.let { sink -> runCatching { sink(key, value) } }
    }

    /** Clears the given tag keys, if a [clearTagsSink] has been registered. Never throws. */
    @JvmStatic
    fun clearTransactionTags(vararg keys: String) {
        // The sink still runs with an empty array when no keys are given.
        clearTagsSink?.let { sink -> runCatching { sink(keys) } }
    }

    /** Requests a stuck-state snapshot, if a [stuckSnapshotSink] has been registered. Never throws. */
    @JvmStatic
    fun captureStuckSnapshot(reason: String) {
        stuckSnapshotSink?.let { sink -> runCatching { sink(reason) } }
    }
}
