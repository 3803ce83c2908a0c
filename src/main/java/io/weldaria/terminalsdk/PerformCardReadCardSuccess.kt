/*
 * Wraps onReadCardSuccess as a no-argument function that discards its result and returns Unit.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener

internal class PerformCardReadCardSuccess(private val readCardListener: ReadCardListener) : () -> Unit {
    override fun invoke() = readCardListener.onReadCardSuccess().let { Unit }
}
