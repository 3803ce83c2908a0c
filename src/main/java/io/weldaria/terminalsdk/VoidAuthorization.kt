package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.listeners.VoidListener
import io.weldaria.terminalsdk.listeners.forwardingListener

internal suspend fun Terminal.voidAuthorization(voidListener: VoidListener, uuid: String, location: Location, amount: Long?) {
    // Wraps the caller's listener so the transaction gets confirmed once the void response arrives
    val confirmationAwareListener = voidListener.forwardingListener { confirmTransactionIfPossible(it.lastTransaction?.id) }
    // Suspends while the void use case runs. Nullable location and amount are passed through
    // unchanged, with amount given by name.
    provideVoidUseCase().invoke(uuid, location, confirmationAwareListener, amount = amount)
}
