/*
 * Checks two helpers over concurrent calls: raceForFirstSuccess, which takes deferred Result
 * values and yields the first success, cancelling the rest, or null when every one fails; and
 * healthCheckTarget, which runs several services' health checks and answers the request URL of the
 * first that succeeds. Delays order the outcomes in time so that a failure can finish before a
 * success.
 */
package io.weldaria.softpos.data.remote

import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import java.io.IOException

class RaceForFirstSuccessTest {

    @Test
    fun firstSuccessWinsOverEarlierFailuresAndAllFailuresGiveNull() = runBlocking {
        val fastFailure = async { delay(10); Result.failure<String>(IOException()) }
        val slowSuccess = async { delay(50); Result.success("slow") }
        // The failure at 10 ms must not end the race; the value comes from the success at 50 ms.
        assertEquals("slow", raceForFirstSuccess(listOf(fastFailure, slowSuccess)))

        val late = async { delay(10_000); Result.success("late") }
        assertEquals("now", raceForFirstSuccess(listOf(late, async { Result.success("now") })))
        // Without this cancellation runBlocking would also wait the full 10 s for the child before
        // the test could end.
        assertTrue(late.isCancelled)

        val failures = listOf(async { Result.failure<String>(IOException()) }, async { delay(5); Result.failure<String>(IOException()) })
        assertNull(raceForFirstSuccess(failures))
    }

    @Test
    fun healthCheckAnswersTheUrlOfTheFirstServiceThatIsUp() = runBlocking {
        assertEquals(
            "http://up.test/",
            healthCheckTarget(listOf(service(503, "http://down.test/", 0), service(200, "http://up.test/", 20)))
        )
        assertNull(healthCheckTarget(listOf(service(500, "http://down.test/", 0))))
    }

    private fun service(code: Int, url: String, delayMs: Long) = object : HealthCheckServiceApi {
        override suspend fun healthCheck(): Response<ResponseBody> {
            delay(delayMs)
            val raw = okhttp3.Response.Builder().request(Request.Builder().url(url).build())
                .protocol(Protocol.HTTP_1_1).code(code).message("status").build()
            // Retrofit's success and error factories reject a raw response of the other kind, so
            // the branch on isSuccessful is required.
            return if (raw.isSuccessful) Response.success("".toResponseBody(), raw) else Response.error("".toResponseBody(), raw)
        }
    }
}
