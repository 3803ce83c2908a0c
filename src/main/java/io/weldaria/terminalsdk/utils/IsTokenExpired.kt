/*
 * Decides whether a JWT should count as expired, always erring toward expired. A missing exp claim
 * or any parsing failure returns true, and logging happens only when LoggerEnabler allows it.
 */
package io.weldaria.terminalsdk.utils

import com.auth0.android.jwt.JWT
import java.time.Instant
import timber.log.Timber

fun isTokenExpired(token: String): Boolean {
    return try {
        val jwt = JWT(token)
        // Subtracting 60 seconds counts the token as expired a minute early. With exp 1000 the
        // cutoff is 940, so a current time of 950 returns true.
        val expirationDate = jwt.getClaim("exp").asInt()?.minus(60)
        val currentTime = Instant.now().epochSecond.toInt()

        if (LoggerEnabler.enableLogs) {
            Timber.d("Token expiration check - Current Time: $currentTime, Expire Time: $expirationDate")
            if (expirationDate != null) {
                Timber.d("Will expire? ${currentTime > expirationDate}")
            }
        }

        when {
            expirationDate == null -> {
                if (LoggerEnabler.enableLogs) Timber.d("No expiration time found in token")
                true // Treat missing expiration as expired
            }
            else -> currentTime > expirationDate
        }
    } catch (e: Exception) {
        if (LoggerEnabler.enableLogs) {
            Timber.e("Error checking token expiration: ${e.message}")
        }
        true // Treat any error as expired
    }
}
