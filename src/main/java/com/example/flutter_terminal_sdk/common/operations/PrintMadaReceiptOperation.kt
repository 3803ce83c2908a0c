/*
 * Turns a JSON receipt payload into a base64 PNG and returns it through a single callback. The run
 * method checks, in order, for an activity, a payload, a rejected receipt type and a payload that
 * decodes; each failure posts one error and returns. A decoded receipt is rendered by toImage, and
 * its bitmap is PNG-encoded on a background coroutine. All replies are posted to the main looper,
 * and the render path's replies go through a once-only guard.
 */
package com.example.flutter_terminal_sdk.common.operations

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import io.weldaria.terminalsdk.data.dto.TransactionResponse
import io.weldaria.terminalsdk.utils.toImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import timber.log.Timber

/**
 * Renders a MADA receipt payload via `ReceiptData.toImage(...)` and
 * returns the PNG as a base64 string.
 */
class PrintMadaReceiptOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {

    /**
     * SupervisorJob keeps one failed encoding from cancelling the scope for later calls; Default
     * suits CPU-bound PNG compression.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Every response, success or error, is delivered by posting to this main-thread handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Lenient settings let payloads with extra keys, loose syntax or nulls for non-null defaults
     * still decode into ReceiptData.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        val activity = provider.activity
        if (activity == null) {
            mainHandler.post {
                response(ResponseHandler.error("NO_ACTIVITY", "Activity is null"))
            }
            return
        }

        val receiptData = filter.getString("receiptData")
        if (receiptData.isNullOrBlank()) {
            mainHandler.post {
                response(ResponseHandler.error(
                    "MISSING_RECEIPT_DATA", "Mada receipt payload is required"
                ))
            }
            return
        }
        // When absent, width defaults to 384 and font size to 1.
        val receiptWidth = filter.getInt("receiptWidth") ?: 384
        val fontSize = filter.getInt("fontSize") ?: 1

        // Runs before decoding, so a MEPS or POS-line payload gets UNSUPPORTED_RECEIPT_PRINT
        // rather than a generic decode error.
        val receiptType = receiptTypeIfUnsupported(receiptData)
        if (receiptType != null) {
            mainHandler.post {
                response(ResponseHandler.error(
                    "UNSUPPORTED_RECEIPT_PRINT",
                    "printMadaReceipt only renders MADA-shaped receipts (got $receiptType)."
                ))
            }
            return
        }

        val receipt = try {
            json.decodeFromString(
                TransactionResponse.Event.ReceiptData.serializer(),
                receiptData
            )
        } catch (t: Throwable) {
            Timber.e(t, "Failed to decode MADA receipt payload")
            mainHandler.post {
                response(ResponseHandler.error(
                    "INVALID_RECEIPT",
                    t.localizedMessage ?: "Invalid receipt payload"
                ))
            }
            return
        }

        // Ensures the response callback is invoked at most once.
        val replied = AtomicBoolean(false)
        // Both the render callback and the outer catch can reply; compareAndSet lets only the
        // first one through, so a callback that replied and was followed by a throw yields one
        // response.
        fun replyOnce(result: Map<String, Any?>) {
            if (replied.compareAndSet(false, true)) {
                mainHandler.post { response(result) }
            }
        }

        try {
            // A null bitmap is reported as PRINT_FAILED without starting a coroutine.
            receipt.toImage(activity, receiptWidth, fontSize) { bitmap ->
                if (bitmap == null) {
                    replyOnce(ResponseHandler.error(
                        "PRINT_FAILED",
                        "Failed to render MADA receipt: empty bitmap"
                    ))
                    return@toImage
                }
                // PNG encoding off the main thread.
                scope.launch {
                    try {
                        val base64 = bitmapToBase64(bitmap)
                        replyOnce(ResponseHandler.success(
                            "MADA receipt bitmap generated",
                            mapOf("image" to base64)
                        ))
                    } catch (t: Throwable) {
                        Timber.e(t, "PNG encoding failed")
                        replyOnce(ResponseHandler.error(
                            "PRINT_FAILED",
                            t.localizedMessage ?: "PNG encoding failed"
                        ))
                    }
                }
            }
        } catch (t: Throwable) {
            Timber.e(t, "toImage() call failed")
            // Catches synchronous failures of toImage itself, but not failures raised inside the
            // launched coroutine, which have their own catch.
            replyOnce(ResponseHandler.error(
                "PRINT_FAILED",
                t.localizedMessage ?: "Failed to render MADA receipt"
            ))
        }
    }

    /**
     * Detect a receipt payload this operation does not render, so it can
     * be rejected with a clear error.
     *
     * Returns the normalized `receiptType` string when the payload is MEPS
     * or POS-line shaped, `null` otherwise.
     */
    private fun receiptTypeIfUnsupported(raw: String): String? {
        // Text that is not JSON, or is JSON but not an object, yields null here, so the payload
        // moves on to decoding, which reports INVALID_RECEIPT.
        val obj = runCatching { json.parseToJsonElement(raw) as? JsonObject }
            .getOrNull() ?: return null
        // The camelCase key wins when both are present; an object or array value gives null and
        // the payload is not rejected.
        val type = (obj["receiptType"] ?: obj["receipt_type"])
            ?.jsonPrimitiveOrNull()
            ?.contentOrNull
            ?.trim()
            ?.uppercase()
            ?: return null
        val unsupportedTypes = setOf("MEPS", "POSLINE", "POS_LINE", "POS-LINE")
        // Example: " pos line " normalizes to "POS LINE", which is not in the set but contains
        // both POS and LINE, so it is returned; "MADA" returns null.
        return if (type in unsupportedTypes || type.contains("POS") && type.contains("LINE")) {
            type
        } else null
    }

    private fun JsonElement.jsonPrimitiveOrNull() = this as? JsonPrimitive

    /**
     * For PNG the quality argument of 100 is ignored, since the format is lossless.
     */
    internal fun bitmapToBase64(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        val ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        // The exception is caught in the coroutine and reported as PRINT_FAILED.
        if (!ok) {
            throw IllegalStateException("Bitmap.compress returned false")
        }
        // NO_WRAP keeps the base64 on one line, with no newline characters.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }
}
