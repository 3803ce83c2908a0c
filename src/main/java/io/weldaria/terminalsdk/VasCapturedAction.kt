/*
 * Hands the Vas captured at construction to the ReadCardListener, and every invocation delivers
 * that same stored reference.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.Vas
import io.weldaria.terminalsdk.listeners.ReadCardListener

internal class VasCapturedAction(
    private val readCardListener: ReadCardListener,
    private val capturedVas: Vas,
) : () -> Unit {
    override fun invoke() {
        readCardListener.onVasCaptured(capturedVas)
    }
}
