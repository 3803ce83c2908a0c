package io.weldaria.terminalsdk.data.remote

import io.weldaria.softpos.data.remote.HealthCheckServiceApi
import io.weldaria.terminalsdk.data.dto.PairingData
import retrofit2.http.DELETE
import retrofit2.http.GET

/**
 * A client built from this interface also exposes the inherited health-check calls.
 */
interface ProxyServiceApi  : HealthCheckServiceApi {

    // Get the pairing data for a new pairing
    @GET("v2/proxy/terminal/get-pairing-code/")
    suspend fun requestPairingData() : PairingData
    // Remove the proxy room
    @DELETE("v2/proxy/terminal/room")
    suspend fun forgetProxyRoom()

}
