/*
 * Decodes a Boolean from JSON that may hold a boolean, number or string, and always encodes a real
 * JSON boolean.
 */
package com.telravo.app.api.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * 宽松布尔：true/false、1/0、"Y"/"N"、"true"/"1" 都能读；其他值读作 false。
 */
object FlexibleBooleanSerializer : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleBoolean", PrimitiveKind.BOOLEAN)

    override fun deserialize(decoder: Decoder): Boolean {
        // Outside JSON, it falls back to the format's own decodeBoolean.
        val element = (decoder as? JsonDecoder)?.decodeJsonElement() ?: return decoder.decodeBoolean()
        // Objects and arrays read as false rather than failing.
        val p = element as? JsonPrimitive ?: return false
        p.booleanOrNull?.let { return it }
        // Numbers are compared by their text, so 1 is true but 1.0 and 2 are false; JSON null has
        // no content and reads as false.
        return when (p.contentOrNull?.trim()?.lowercase()) {
            "1", "y", "yes", "true" -> true
            else -> false
        }
    }

    /**
     * Re-encoding turns "Y" or 1 into true, so the original form is not kept.
     */
    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)
}
