package io.weldaria.terminalsdk.data.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The Json of every backend body (also Retrofit's converter): keys the SDK doesn't know are
 * skipped and values it can't map (an unknown status constant) fall back to the property's default,
 * so a new server field or status never breaks the decode of a transaction result.
 */
val statusAwareJson: Json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
    encodeDefaults = true
    isLenient = true
}

/**
 * The top-level "status" of a raw JSON body, read before the full decode so that a body that fails
 * to decode can still be judged approved or declined. Null when the body isn't a JSON object or
 * has no string status.
 */
fun extractRawStatus(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val element = runCatching { statusAwareJson.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return null
    return (element["status"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}

/** True only for the status "approved" (any case, surrounding blanks ignored). */
fun isApprovedStatus(status: String?): Boolean = status?.trim().equals(APPROVED_STATUS, ignoreCase = true)

internal const val APPROVED_STATUS = "approved"
