package io.weldaria.softpos.utils

import org.json.JSONObject

/** The errors the reader library reports to its callers. */
sealed class WeldaRiaError(open val message: String?) {

    object TransactionCancelledError : WeldaRiaError("Transaction cancelled")

    object LocationPermissionNotGrantedError : WeldaRiaError("Location permission not granted")

    class NetworkError(val details: String? = null) : WeldaRiaError(details ?: "Network error")

    class ServerError(
        override val message: String?,
        val errorResponse: ErrorResponse? = null
    ) : WeldaRiaError(message)

    class GeneralError(override val message: String?) : WeldaRiaError(message)

    /** A backend error body as the reader's services send it. */
    data class ErrorResponse(val statusCode: Int?, val message: String?) {
        fun toJson(): JSONObject = JSONObject().put("statusCode", statusCode).put("message", message)
    }
}
