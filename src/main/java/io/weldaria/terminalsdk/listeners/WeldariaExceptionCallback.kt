package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Base of every SDK listener: receives the SDK exception that follows each failure callback.
 * The default does nothing, so listeners that only need the typed failure can skip it.
 */
interface WeldariaExceptionCallback {
    fun onWeldariaException(weldaRiaException: WeldariaException) {}
}
