/*
 * Retrofit service that sends a GET to the base URL and returns the raw response body.
 */
package io.weldaria.softpos.trustsdk.common.remote

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET

interface HealthCheckServiceApi {
    @GET("./")
    suspend fun healthCheck(
    ): Response<ResponseBody>
}
