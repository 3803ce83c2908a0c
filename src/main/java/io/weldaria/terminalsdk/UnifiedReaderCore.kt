/*
 * Declares the terminal reader operations an implementation must provide: card, PIN and VAS reads
 * from ReadCardParams, plus JWT retrieval, linking, disconnect, provisioning and config lookup,
 * whose outcomes arrive through the supplied callbacks.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.DisconnectCallBack
import io.weldaria.softpos.library.GetConfigCallBack
import io.weldaria.softpos.library.LinkDeviceCallBack
import io.weldaria.softpos.library.ProvisionCallBack

interface UnifiedReaderCore {


    fun readPin(
        params: ReadCardParams,

    )

    /**
     * Initiates a VAS (Value Added Services) transaction with the terminal.
     *
     * @param params The parameters for the VAS transaction.
     */
    fun readVas(
        params: ReadCardParams,

    )

    fun readCard(
        params: ReadCardParams
    )

    /**
     * The only suspending member, so it must be called from a coroutine or another suspend
     * function.
     */
    suspend fun requestJWT(): String

    fun linkTerminal(
        terminalJWT: String,
        linkDeviceCallBack: LinkDeviceCallBack
    )

    fun disconnectTerminal(
        profileId: String,
        callback: DisconnectCallBack
    )
    fun provision(
      provisionCallBack: ProvisionCallBack
    )

    fun getReaderConfig(
       profileId:String,
       callback: GetConfigCallBack
    )



}
