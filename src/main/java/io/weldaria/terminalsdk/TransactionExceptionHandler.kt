/*
 * Runs only when the coroutine context holds it under the CoroutineExceptionHandler key passed in.
 * On each non-cancellation failure it first logs, then leaves a breadcrumb, and only then
 * recovers. The recovery path depends on whether the failing coroutine carried a
 * Terminal.TransactionTag.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.utils.CrashReportingHelper

import java.util.concurrent.CancellationException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import timber.log.Timber

/**
 * Recovers reader state after an uncaught exception in a transaction coroutine:
 * terminalizes the tagged transaction, or runs the generic stalled-transaction
 * cleanup when no tag is bound. CancellationException is ignored.
 */
internal class TransactionExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val terminal: Terminal,
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Cancellation is ordinary coroutine shutdown, so it gets no log, breadcrumb or recovery.
        if (exception is CancellationException) return
        Timber.tag("Terminal")
            .e(exception, "Uncaught exception in transaction coroutine; recovering reader state")

        // Read from the failing coroutine's context, so only coroutines started with a
        // TransactionTag take the tagged path.
        val tag = context[Terminal.TransactionTag]
        // Any error from crash reporting is swallowed so that the recovery below still runs.
        try {
            CrashReportingHelper.addBreadcrumb(
                category = "transaction",
                message = "Uncaught tx coroutine exception; recovery=" +
                    (if (tag != null) "tagged:${tag.uuid}" else "generic") + "; " +
                    "${exception::class.java.simpleName}: ${exception.message}",
                levelName = "ERROR",
            )
        } catch (_: Throwable) {}

        // A tagged failure terminalizes just that transaction; an untagged one falls back to
        // cleaning up whichever transaction is stalled.
        if (tag != null) {
            tag.terminalize()
        } else {
            terminal.terminalizeAnyStalledTransaction()
        }
    }
}
