package io.weldaria.softpos.data.remote

import io.weldaria.softpos.trustsdk.NetworkBinding

// Supplies the current cellular network from NetworkBinding.
internal class CurrentCellularNetwork private constructor() : () -> Any? {

    /**
     * Queried on every call, so callers get the network current at that moment.
     */
    override fun invoke(): Any? = NetworkBinding.currentCellularNetwork()

    companion object {
        val instance = CurrentCellularNetwork()
    }
}
