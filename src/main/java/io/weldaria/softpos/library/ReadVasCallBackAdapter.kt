/*
 * Bridges the kernel SDK's VasCallBack to the caller's ReadVasCallBack held in params. Each
 * VasState is passed straight through on the calling thread.
 */
package io.weldaria.softpos.library

import io.weldaria.softpos.kernelsdk.VasCallBack
import io.weldaria.softpos.kernelsdk.VasState

class ReadVasCallBackAdapter(private val params: ReadVasParams) : VasCallBack {
    override fun updateState(vasState: VasState) {
        params.readVasCallBack.onStateChanged(vasState)
    }
}
