/*
 * Sealed failure with one case whose message is required and never null.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class GetAllProductsFailure {
    data class GeneralFailure(val message: String): GetAllProductsFailure()
}
