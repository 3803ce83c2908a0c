/*
 * Retrofit service for the trust backend, adding to the health check JSON POSTs for provisioning,
 * refresh, key generation and key import, and a GET for a nonce. These calls suspend and return
 * the body as a String inside Response.
 */
package io.weldaria.softpos.trustsdk.common.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

interface TrustServiceApi: HealthCheckServiceApi {
    /**
     * The body is passed as a String, so callers build the JSON themselves.
     */
    @Headers("Content-Type: application/json")
    @POST("provision")
    suspend fun provisionDevice(
        @Body attestationBody: String
    ): Response<String>


    @Headers("Content-Type: application/json")
    @POST("provision/refresh")
    suspend fun refreshDevice(
        @Body attestationBody: String
    ): Response<String>

    @Headers("Content-Type: application/json")
    @POST("keys")
    suspend fun generateKeys(
        @Body attestationBody: String
    ): Response<String>


    @Headers("Content-Type: application/json")
    @POST("keys/import")
    suspend fun importKey(
        @Body attestationBody: String
    ): Response<String>


    @GET("nonce")
    suspend fun getNonce(): Response<String>
}
