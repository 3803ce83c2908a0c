/*
 * Receives VAS read progress as VasState changes and failures as WeldaRiaError values.
 */
package io.weldaria.softpos.library

import io.weldaria.softpos.kernelsdk.VasState
import io.weldaria.softpos.utils.WeldaRiaError

interface ReadVasCallBack {
    fun onStateChanged(state: VasState)
    fun onError(error: WeldaRiaError)
}
