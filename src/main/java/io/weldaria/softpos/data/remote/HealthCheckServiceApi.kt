/*
 * Retrofit GET of the base URL's own path, returning the raw response.
 */
package io.weldaria.softpos.data.remote

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET

interface HealthCheckServiceApi {
    @GET("./")
    suspend fun healthCheck(): Response<ResponseBody>

}
