package io.weldaria.softpos.data.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Health-checks every service of [target] (a list of [HealthCheckServiceApi]) at once and returns the URL of the
 * first that answers with a success status, or null when none does.
 */
internal suspend fun CoroutineScope.probeTarget(target: Any?): Any? =
    raceForFirstSuccess((target as List<*>).map { service ->
        async {
            runCatching {
                val response = (service as HealthCheckServiceApi).healthCheck()
                check(response.isSuccessful) { "health check answered ${response.code()}" }
                response.raw().request.url.toString()
            }
        }
    })
