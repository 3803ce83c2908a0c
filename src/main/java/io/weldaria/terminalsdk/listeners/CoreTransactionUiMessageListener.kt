package io.weldaria.terminalsdk.listeners

import io.weldaria.softpos.library.TransactionUiMessage

/**
 * Optional extra of a ReadCardListener: the reader's UI messages during a card read. The wrappers of
 * ListenerWrappers.kt look it up by name and deliver only to listeners that implement it.
 */
interface CoreTransactionUiMessageListener {
    fun onTransactionUiMessage(state: TransactionUiMessage?)
}
