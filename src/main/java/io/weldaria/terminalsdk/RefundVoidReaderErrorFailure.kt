package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener

/**
 * Only onReaderError is called; no onWeldariaException follows, unlike the refund variant.
 */
internal fun refundVoidReaderErrorFailure(listener: ReadCardListener, e: Exception): () -> Unit = { listener.onReaderError(e.message) }
