package io.weldaria.terminalsdk

/**
 * A shared, stateless callback that does nothing when invoked and returns Unit.
 */
internal object PerformCardReadPaymentNetworkNoop : () -> Unit {
    override fun invoke() = Unit
}
