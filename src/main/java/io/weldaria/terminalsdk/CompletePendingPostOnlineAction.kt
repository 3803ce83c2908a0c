/*
 * Action that, when invoked, completes the held pending post-online continuation.
 */
package io.weldaria.terminalsdk

internal class CompletePendingPostOnlineAction(private val pending: Terminal.PendingPostOnlineContinuation) : () -> Unit {
    override fun invoke() {
        pending.onComplete()
    }
}
