/*
 * Retrofit endpoints that POST string bodies as JSON to link, jwt and test-translate, plus the
 * inherited health check GET.
 */
package io.weldaria.softpos.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface ReaderServiceApi : HealthCheckServiceApi {

    /**
     * Each endpoint returns Response, so non-2xx statuses come back as values instead of thrown
     * exceptions.
     */
    @Headers("Content-Type: application/json")
    @POST("link")
    suspend fun linkProfile(@Body linkingEncryptedReqDto: String): Response<String>

    @Headers("Content-Type: application/json")
    @POST("jwt")
    suspend fun requestJwt(@Body jwt: String): Response<String>

    @Headers("Content-Type: application/json")
    @POST("test-translate")
    suspend fun translate(@Body readerEnvelope: String): Response<String>

}
