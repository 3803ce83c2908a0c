/*
 * Builds the plain maps used as success and error replies, each tagged with a "status" key.
 * errorFromFailure tries to enrich an error with a NativeErrorPayload map and falls back to error
 * when that fails.
 */
package com.example.flutter_terminal_sdk.common.status

object ResponseHandler {
    fun success(message: String, data: Any? = null): Map<String, Any?> {
        return mapOf(
            "status" to "success",
            "message" to message,
            "data" to (data ?: emptyMap<String, Any>())
        )
    }

    fun error(code: String, message: String): Map<String, Any?> {
        return mapOf(
            "status" to "error",
            "code" to code,
            "message" to message
        )
    }

    fun errorFromFailure(
        code: String,
        failure: Any?,
        fallbackMessage: String? = null
    ): Map<String, Any?> {
        return try {
            val native = NativeErrorPayload.fromFailure(code, failure, null)
            // The message is the trimmed native message, else the trimmed fallbackMessage, else
            // the code itself; with a native message of "  " and no fallback, the message is code.
            val message = (native["message"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                ?: fallbackMessage?.trim()?.takeIf { it.isNotEmpty() }
                ?: code
            val enriched = native.toMutableMap().apply {
                put("message", message)
                put("type", code)
            }
            mapOf(
                "status" to "error",
                "code" to code,
                "type" to code,
                "message" to message,
                "nativeError" to enriched
            )
        } catch (_: Throwable) {
            val message = (failure as? Throwable)?.message?.trim()?.takeIf { it.isNotEmpty() }
                ?: fallbackMessage?.trim()?.takeIf { it.isNotEmpty() }
                ?: code
            error(code, message)
        }
    }

    /**
     * Uses the localized native message if there is one, then the failure's toString, then a fixed
     * text when failure is null.
     */
    fun eventMessage(failure: Any?): String =
        NativeErrorPayload.localizedMessageString(failure) ?: failure?.toString() ?: "Operation failed"
}
