/*
 * Receives VasState changes through its single updateState callback.
 */
package io.weldaria.softpos.kernelsdk

interface VasCallBack {
    fun updateState(vasState: VasState)

}
