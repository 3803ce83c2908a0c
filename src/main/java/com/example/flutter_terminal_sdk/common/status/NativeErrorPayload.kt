/*
 * Builds string-keyed error payloads with a type, a message, and optionally a localizedMessage and
 * a detail, ready to pass across the bridge. fromBridge and fromFailure both fill a mutable
 * payload and combine a failure-derived detail with caller-supplied extras through mergeDetail.
 * normalizePayload then drops null entries. serializeValue turns arbitrary values into maps, lists
 * and primitives: it recurses through JSON types and collections, and for other objects it uses a
 * public toJson or the public get/is getters, tracking identity hashes to stop on cycles. For a
 * WeldariaException, its MessageError supplies the type, the locale-chosen English or Arabic text
 * and a structured detail.
 */
package com.example.flutter_terminal_sdk.common.status

import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.data.dto.LocalizationField
import io.weldaria.terminalsdk.data.dto.MessageError
import io.weldaria.terminalsdk.utils.WeldariaException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object NativeErrorPayload {
    /**
     * Compared against the property name after the get/is prefix is removed and its first letter
     * lowercased.
     */
    private val IGNORED_PROPERTIES = setOf("creator", "serializer", "default", "companion")

    fun fromBridge(
        code: String,
        message: String,
        nativeType: String? = null,
        details: Map<String, Any?>? = null
    ): Map<String, Any> {
        // A null or blank nativeType falls back to code.
        val resolvedType = nativeType?.takeIf { it.isNotBlank() } ?: code
        val payload = mutableMapOf<String, Any?>(
            "type" to resolvedType,
            "message" to message,
        )
        // With a null detail, mergeDetail returns the serialized extras as they are; an empty or
        // all-null details map serializes to null, so no "detail" key is added.
        mergeDetail(detail = null, extra = details?.let(::serializeValue))?.let {
            payload["detail"] = it
        }
        return normalizePayload(payload)
    }

    fun fromFailure(
        code: String,
        failure: Any?,
        message: String? = null,
        details: Map<String, Any?>? = null
    ): Map<String, Any> {
        // The message is resolved first because extractFailureDetail uses it to drop a detail that
        // only repeats the message.
        val resolvedMessage = resolveMessage(code, failure, message)
        val payload = mutableMapOf<String, Any?>(
            "type" to resolveType(code, failure),
            "message" to resolvedMessage,
        )

        // Present only for a WeldariaException whose MessageError has non-blank English or Arabic
        // text.
        extractLocalizedMessage(failure)?.let { payload["localizedMessage"] = it }
        mergeDetail(
            detail = extractFailureDetail(failure, resolvedMessage),
            extra = details?.let(::serializeValue),
        )?.let { payload["detail"] = it }

        return normalizePayload(payload)
    }

    /**
     * Returns the error text if it has any, otherwise the solution text; each is chosen by device
     * language.
     */
    fun localizedMessageString(failure: Any?): String? {
        if (failure !is WeldariaException) return null
        val err = failure.messageError ?: return null
        return localizedEnglishOrArabic(err.error)
            ?: localizedEnglishOrArabic(err.solution)
    }

    private fun resolveType(code: String, failure: Any?): String {
        if (failure is WeldariaException) {
            // A WeldariaException is typed by its MessageError code_text rather than its class
            // name, with the literal class name as fallback.
            return messageErrorCodeText(failure.messageError) ?: "WeldariaException"
        }
        // Anonymous classes have a blank simpleName, so they fall back to code.
        val simpleName = failure?.javaClass?.simpleName?.takeIf { it.isNotBlank() }
        return simpleName ?: code
    }

    private fun resolveMessage(code: String, failure: Any?, message: String?): String {
        val trimmedMessage = message?.trim()
        // A caller message wins when it has non-whitespace content, and it is returned trimmed.
        if (!trimmedMessage.isNullOrEmpty()) return trimmedMessage

        if (failure != null) {
            if (failure is WeldariaException) {
                localizedEnglishOrArabic(failure.messageError?.error)?.let { return it }
                localizedEnglishOrArabic(failure.messageError?.solution)?.let { return it }
            }
            // Reads getMessage reflectively; a blank result falls through to toString.
            extractStringGetter(failure, "message")?.takeIf { it.isNotBlank() }?.let { return it }
        }

        // The code-based text is used only when failure is null, e.g. code "PAY" gives "PAY
        // failed".
        return failure?.toString() ?: "$code failed"
    }

    private fun extractFailureDetail(failure: Any?, resolvedMessage: String): Any? {
        if (failure == null) return null

        // The branches are tried in this order; a server error contributes its errorResponse's
        // toJson output, serialized.
        return when (failure) {
            is WeldaRiaError.ServerError -> failure.errorResponse?.toJson()?.let(::serializeValue)
            is WeldaRiaError.NetworkError -> linkedMapOf("details" to failure.details)
            is WeldariaException -> terminalSdkWeldariaDetail(failure, resolvedMessage)
            else -> {
                // The generic path drops a detail that is null, an empty map, or equal to the
                // message. For a String failure "timeout", resolveMessage finds no getMessage and
                // returns "timeout" via toString, so the serialized detail equals it and is
                // dropped.
                val detail = serializeValue(failure)
                when (detail) {
                    null -> null
                    resolvedMessage -> null
                    is Map<*, *> -> if (detail.isEmpty()) null else detail
                    else -> detail
                }
            }
        }
    }

    private fun mergeDetail(detail: Any?, extra: Any?): Any? {
        if (detail == null) return extra
        if (extra == null) return detail

        // When both are maps, keys become strings, null keys are dropped, and extra's entries
        // overwrite detail's on the same key.
        if (detail is Map<*, *> && extra is Map<*, *>) {
            val merged = linkedMapOf<String, Any?>()
            for ((key, value) in detail) {
                key?.let { merged[it.toString()] = value }
            }
            for ((key, value) in extra) {
                key?.let { merged[it.toString()] = value }
            }
            return merged.takeIf { it.isNotEmpty() }
        }

        // Any other combination keeps both values side by side instead of choosing one.
        return linkedMapOf(
            "value" to detail,
            "extra" to extra,
        )
    }

    /**
     * Filtering first means requireNotNull cannot throw, and the result can be typed Map<String,
     * Any>.
     */
    private fun normalizePayload(payload: Map<String, Any?>): Map<String, Any> {
        return payload
            .filterValues { it != null }
            .mapValues { requireNotNull(it.value) }
    }

    /**
     * One visited set is shared through the whole recursion of a single top-level call.
     */
    private fun serializeValue(value: Any?, visited: MutableSet<Int> = mutableSetOf()): Any? {
        if (value == null) return null

        return when (value) {
            is String, is Number, is Boolean -> value
            is Enum<*> -> value.name
            is JSONObject -> jsonObjectToMap(value, visited)
            is JSONArray -> jsonArrayToList(value, visited)
            is Map<*, *> -> value
                .mapNotNull { (key, nestedValue) ->
                    val serialized = serializeValue(nestedValue, visited)
                    // Entries with null keys or null serialized values are dropped, and a map left
                    // empty becomes null rather than an empty map.
                    if (serialized == null || key == null) null else key.toString() to serialized
                }
                .toMap()
                .takeIf { it.isNotEmpty() }
            is Iterable<*> -> value.mapNotNull { serializeValue(it, visited) }
            is Array<*> -> value.asIterable().mapNotNull { serializeValue(it, visited) }
            else -> serializeObject(value, visited)
        }
    }

    private fun serializeObject(value: Any, visited: MutableSet<Int>): Any? {
        // visited.add fails when this object is already on the current recursion path, so the
        // cycle is cut by returning null.
        val identity = System.identityHashCode(value)
        if (!visited.add(identity)) return null

        try {
            // A public no-arg toJson takes precedence over the getter walk, and its result is
            // serialized in turn.
            invokeNoArgMethod(value, "toJson")?.let { json ->
                return serializeValue(json, visited)
            }

            val serialized = linkedMapOf<String, Any>()
            publicGetterMethods(value::class.java).forEach { method ->
                val name = propertyName(method) ?: return@forEach
                if (name in IGNORED_PROPERTIES) return@forEach

                val propertyValue = runCatching { method.invoke(value) }.getOrNull()
                // String message properties are skipped because the message is already carried at
                // top level.
                if (name == "message" && propertyValue is String) return@forEach

                serializeValue(propertyValue, visited)?.let { serialized[name] = it }
            }

            return serialized.takeIf { it.isNotEmpty() }
        } finally {
            // Removal in finally keeps only the current ancestry in the set, so an object reached
            // through two sibling properties is serialized both times.
            visited.remove(identity)
        }
    }

    /**
     * Includes inherited public methods; sorting by name gives a stable key order in the resulting
     * linked map.
     */
    private fun publicGetterMethods(type: Class<*>): List<Method> {
        return type.methods
            .filter { method ->
                Modifier.isPublic(method.modifiers) &&
                    method.parameterCount == 0 &&
                    method.name != "getClass" &&
                    (method.name.startsWith("get") || method.name.startsWith("is"))
            }
            .sortedBy { it.name }
    }

    private fun propertyName(method: Method): String? {
        return when {
            // For example, getErrorCode gives errorCode and isRetryable gives retryable; a bare
            // get or is gives null and is skipped.
            method.name.startsWith("get") && method.name.length > 3 ->
                method.name.substring(3).replaceFirstChar { it.lowercase() }
            method.name.startsWith("is") && method.name.length > 2 ->
                method.name.substring(2).replaceFirstChar { it.lowercase() }
            else -> null
        }
    }

    /**
     * A lookup failure, an exception from the method and a null return all give null.
     */
    private fun invokeNoArgMethod(value: Any, name: String): Any? {
        return runCatching {
            value::class.java.methods.firstOrNull {
                it.name == name && Modifier.isPublic(it.modifiers) && it.parameterCount == 0
            }
        }.getOrNull()?.let { method ->
            runCatching { method.invoke(value) }.getOrNull()
        }
    }

    private fun extractStringGetter(value: Any, property: String): String? {
        // For example, "technicalMessage" becomes getTechnicalMessage; a non-String result gives
        // null through the safe cast.
        val methodName = "get${property.replaceFirstChar { it.uppercase() }}"
        return runCatching {
            value::class.java.methods.firstOrNull {
                it.name == methodName && Modifier.isPublic(it.modifiers) && it.parameterCount == 0
            }?.invoke(value) as? String
        }.getOrNull()
    }

    private fun jsonObjectToMap(value: JSONObject, visited: MutableSet<Int>): Map<String, Any>? {
        return buildMap {
            value.keys().forEach { key ->
                val nested = value.opt(key)
                // JSONObject.NULL is turned into null so that its key is omitted.
                val serialized = serializeValue(if (nested == JSONObject.NULL) null else nested, visited)
                if (serialized != null) put(key, serialized)
            }
        }.takeIf { it.isNotEmpty() }
    }

    private fun jsonArrayToList(value: JSONArray, visited: MutableSet<Int>): List<Any?> {
        // Unlike Iterable and Array handling, null elements are kept here, so indices still line
        // up with the source array.
        return (0 until value.length()).map { index ->
            serializeValue(value.opt(index).let { if (it == JSONObject.NULL) null else it }, visited)
        }
    }

    private fun terminalSdkWeldariaDetail(failure: WeldariaException, resolvedMessage: String): Any? {
        val extra = mutableMapOf<String, Any>()
        // Kept only when non-blank and different from the top-level message.
        extractStringGetter(failure, "technicalMessage")
            ?.takeIf { it.isNotBlank() && it != resolvedMessage }
            ?.let { extra["technicalMessage"] = it }
        failure.messageError?.let { extra["messageError"] = messageErrorToMap(it) }
        return extra.takeIf { it.isNotEmpty() }
    }

    private fun messageErrorToMap(me: MessageError): Map<String, Any> {
        // "type" holds the raw code, while "code_text" comes from the reflective getter.
        val map = mutableMapOf<String, Any?>(
            "type" to me.code,
            "code_text" to messageErrorCodeText(me),
            "statusCode" to me.statusCode,
            "terminalPausedSeconds" to me.terminalPausedSeconds,
            "level" to me.level?.toString(),
            "source" to me.source?.toString(),
            "error" to localizationFieldToMap(me.error),
            "solution" to localizationFieldToMap(me.solution),
        )
        // Skips nulls, blank strings and empty maps, and keeps insertion order.
        return linkedMapOf<String, Any>().apply {
            for ((key, value) in map) {
                if (value == null) continue
                if (value is String && value.isBlank()) continue
                if (value is Map<*, *> && value.isEmpty()) continue
                put(key, value)
            }
        }
    }

    private fun messageErrorCodeText(me: MessageError?): String? {
        if (me == null) return null
        return runCatching {
            // Looked up by the getter name getCode_text; any reflection failure or non-String
            // result gives null.
            me.javaClass.methods.firstOrNull { it.name == "getCode_text" && it.parameterCount == 0 }
                ?.invoke(me) as? String
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    private fun extractLocalizedMessage(failure: Any?): Map<String, String>? {
        val e = failure as? WeldariaException ?: return null
        val err = e.messageError ?: return null
        // Takes the error texts when present and falls back to the solution texts only when error
        // yields nothing; the two are not merged.
        return localizationFieldToMap(err.error)
            ?: localizationFieldToMap(err.solution)
    }

    private fun localizationFieldToMap(field: LocalizationField?): Map<String, String>? {
        field ?: return null
        val m = linkedMapOf<String, String>()
        field.english?.takeIf { it.isNotBlank() }?.let { m["english"] = it }
        field.arabic?.takeIf { it.isNotBlank() }?.let { m["arabic"] = it }
        return if (m.isEmpty()) null else m
    }

    /** True when the device language is Arabic. */
    private fun devicePrefersArabic(): Boolean =
        Locale.getDefault().language.lowercase().startsWith("ar")

    /**
     * The device language picks which side is preferred, and a blank preferred side falls back to
     * the other.
     */
    private fun localizedEnglishOrArabic(field: LocalizationField?): String? {
        if (field == null) return null
        val english = field.english?.takeIf { it.isNotBlank() }
        val arabic = field.arabic?.takeIf { it.isNotBlank() }
        return if (devicePrefersArabic()) {
            arabic ?: english
        } else {
            english ?: arabic
        }
    }
}
