// Stand-in of the payment backend for the tests and the examples: JSON helpers, the error bodies
// the SDK's error parsing reads, and the signed JWTs the stand-in issues as tokens.
package io.weldaria.stub.backend

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** A reply the dispatcher turns into an HTTP response. */
class Reply(val code: Int, val body: String?)

/** A refused request: the HTTP status and the JSON body the SDK parses into a WeldariaException. */
class BackendError(val code: Int, val body: JsonElement) : RuntimeException(body.toString())

internal object Errors {
    /**
     * The message-error shape (code_text, code, statusCode, terminal_paused_seconds, error,
     * solution, level, source) that the SDK decodes into its MessageError.
     */
    fun message(status: Int, codeText: String, code: Int, error: String, solution: String, level: String = "MEDIUM") =
        BackendError(status, buildJsonObject {
            put("code_text", codeText)
            put("code", code)
            put("statusCode", status)
            put("terminal_paused_seconds", 0)
            put("error", text(error))
            put("solution", text(solution))
            put("level", level)
            put("source", buildJsonObject {
                put("arabic", "الخادم")
                put("english", "Server")
                put("color", if (level == "HIGH") "#D32F2F" else "#F57C00")
            })
        })

    /** Field validation errors: {statusCode, message: {field: [reasons]}}. */
    fun validation(field: String, reason: String) = BackendError(400, buildJsonObject {
        put("statusCode", 400)
        put("message", buildJsonObject { put(field, JsonArray(listOf(JsonPrimitive(reason)))) })
    })

    fun unauthorized(reason: String) =
        message(401, "UNAUTHORIZED", 1401, reason, "Log in again or refresh the token.", "HIGH")

    fun notFound(what: String) = message(404, "NOT_FOUND", 1404, "$what was not found.", "Check the identifier and try again.")

    fun conflict(codeText: String, code: Int, error: String) =
        message(409, codeText, code, error, "Check the state of the original operation.")

    fun rule(codeText: String, code: Int, error: String, solution: String) = message(422, codeText, code, error, solution)

    fun text(english: String) = buildJsonObject {
        put("arabic", english)
        put("english", english)
    }
}

internal object Money {
    /** Minor units → major-unit string with two decimals ("1099" → "10.99"). */
    fun format(minor: Long): String = BigDecimal.valueOf(minor, 2).toPlainString()

    /** Major-unit string ("10.99" or "10") → minor units. */
    fun parse(field: String, major: String?): Long {
        val value = major?.trim()?.toBigDecimalOrNull() ?: throw Errors.validation(field, "$field must be a decimal amount")
        if (value.signum() <= 0) throw Errors.validation(field, "$field must be greater than zero")
        return value.setScale(2, RoundingMode.UNNECESSARY).movePointRight(2).longValueExact()
    }

    fun positive(field: String, minor: Long?): Long {
        if (minor == null || minor <= 0) throw Errors.validation(field, "$field must be greater than zero")
        return minor
    }
}

internal object Body {
    val json = Json { ignoreUnknownKeys = true }

    fun parse(raw: String): JsonObject = try {
        if (raw.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(raw).jsonObject
    } catch (e: Exception) {
        throw Errors.validation("body", "the body must be a JSON object")
    }
}

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

internal fun JsonObject.need(key: String): String =
    str(key)?.takeIf { it.isNotBlank() } ?: throw Errors.validation(key, "$key is required")

internal fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }

internal fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()

internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** HS256 JWTs signed with a secret made when the server starts; the SDK reads their exp claim. */
internal class TokenSigner {
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val enc = Base64.getUrlEncoder().withoutPadding()
    private val dec = Base64.getUrlDecoder()

    fun sign(claims: JsonObject): String {
        val header = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = enc.encodeToString(claims.toString().toByteArray())
        return "$header.$payload.${enc.encodeToString(mac("$header.$payload"))}"
    }

    /** The claims of a token this server signed, or null when the signature does not match. */
    fun verify(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val expected = enc.encodeToString(mac("${parts[0]}.${parts[1]}"))
        if (!java.security.MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        return try {
            Body.json.parseToJsonElement(String(dec.decode(parts[1]))).jsonObject
        } catch (e: Exception) {
            null
        }
    }

    private fun mac(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())
}

internal fun now(): Instant = Instant.now()

internal fun JsonElement?.primitiveOrNull(): String? = (this as? JsonPrimitive)?.contentOrNull

internal fun jsonString(value: String?): JsonElement = value?.let { JsonPrimitive(it) } ?: JsonNull

internal fun JsonObject.strictStr(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
