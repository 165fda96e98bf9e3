/*
 * Holds a money-transfer message as a serializable record and converts it to and from JSON text,
 * returning an empty string or null instead of throwing when conversion fails, so callers can
 * detect and filter transfer data.
 */
package com.telravo.app.features.transfer

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 转账载荷
 */
@Serializable
data class TransferPayload(
    val businessType: String = BUSINESS_TYPE,
    val transferId: Long = 0L,
    val amount: Long = 0L,
    val remark: String = "",
    val type: Int = 1,
    val status: Int = 0,
    val senderUserID: String = "",
    val senderNickname: String = "",
    val senderFaceURL: String = "",
    val groupID: String = "",
    val isGroup: Boolean = false,
    val receiverUserID: String = "",
    val receiverNickname: String = "",
    val receiverFaceURL: String = "",
    val ts: Long = 0L,
) {
    companion object {
        const val BUSINESS_TYPE = "TRANSFER_SEND"

        /**
         * Unknown keys are ignored and invalid values fall back to defaults; encodeDefaults makes
         * businessType always appear in output, which isTransferPayload relies on.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            encodeDefaults = true
        }

        /**
         * Failure yields "", so callers must treat an empty result as an encode error.
         */
        fun encode(payload: TransferPayload): String {
            return try {
                json.encodeToString(serializer(), payload)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [TransferPayload] " + "encode 失败: ${e.message}")
                }
                ""
            }
        }

        fun decode(data: String?): TransferPayload? {
            // Blank or null input returns null before any parsing is attempted.
            if (data.isNullOrBlank()) return null
            return try {
                json.decodeFromString(serializer(), data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [TransferPayload] " + "decode 失败: ${e.message}")
                }
                null
            }
        }

        fun isTransferPayload(data: String?): Boolean {
            if (data.isNullOrBlank()) return false
            // Plain substring test with no parsing, so a true result does not guarantee decode
            // will succeed.
            return data.contains("\"businessType\"") && data.contains("\"$BUSINESS_TYPE\"")
        }
    }
}
