/*
 * Callbacks that report a transaction's success, or its error as a Throwable.
 */
package io.weldaria.terminalsdk.listeners

interface TransactionResultListener :WeldariaExceptionCallback {
    fun onTransactionSuccess()
    fun onTransactionError(throwable: Throwable)
}
