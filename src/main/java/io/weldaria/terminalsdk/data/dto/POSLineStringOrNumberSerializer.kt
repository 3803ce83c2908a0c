/*
 * Reads a JSON primitive as text and writes a plain string, so numeric fields keep their literal
 * digits.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// Accepts either a JSON string or a JSON number and always yields its text.
internal object POSLineStringOrNumberSerializer : KSerializer<String> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("POSLineStringOrNumber", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String) {
        // Always writes a quoted string, so a decoded number 42 is written back as "42".
        encoder.encodeString(value)
    }

    override fun deserialize(decoder: Decoder): String {
        return when (decoder) {
            is JsonDecoder -> {
                val jsonElement = decoder.decodeJsonElement()
                // A JSON object or array fails here, because only primitives are accepted.
                val primitive = jsonElement.jsonPrimitive

                // Strings and numbers yield their content; JSON null has no content and becomes
                // the text "null".
                primitive.contentOrNull ?: primitive.toString()
            }

            else -> decoder.decodeString()
        }
    }
}
