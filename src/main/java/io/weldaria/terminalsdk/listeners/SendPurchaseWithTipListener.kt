package io.weldaria.terminalsdk.listeners

/** Outcome of a purchase with tip: the same callbacks as a purchase. */
interface SendPurchaseWithTipListener : SendTransactionListener
