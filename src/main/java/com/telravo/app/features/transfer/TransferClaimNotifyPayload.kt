/*
 * Converts the claim notification payload to and from JSON through one shared Json instance;
 * encode returns an empty string and decode returns null on any failure, printing the error only
 * when AppConfig.App.debug is set.
 */
package com.telravo.app.features.transfer

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * 转账被领取通知的 payload（JSON 形态）。
 *
 *  - [businessType] 业务类型路由键。
 *  - [transferId] 转账 ID。
 *  - [claimerUserID] 领取人 user_id。
 *  - [ts] 时间戳。
 *
 * 编解码使用 `ignoreUnknownKeys = true` + `isLenient = true`，容忍未知字段。
 */
@Serializable
data class TransferClaimNotifyPayload(
    val businessType: String = BUSINESS_TYPE,
    val transferId: Long = 0,
    val claimerUserID: String = "",
    val ts: Long = 0
) {
    companion object {
        /** 转账已领取业务类型 */
        const val BUSINESS_TYPE = "TRANSFER_CLAIMED"

        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            // Writes fields that hold default values too, so businessType always appears in the
            // encoded text even when left at its default.
            encodeDefaults = true
        }

        fun encode(payload: TransferClaimNotifyPayload): String {
            return try {
                json.encodeToString(serializer(), payload)
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [TFClaimNotify] " + "encode 失败: ${e.message}")
                ""
            }
        }

        fun decode(data: String?): TransferClaimNotifyPayload? {
            if (data.isNullOrBlank()) return null
            return try {
                json.decodeFromString<TransferClaimNotifyPayload>(data)
            } catch (e: Exception) {
                // The raw text is cut to 200 characters to keep the debug log short.
                if (AppConfig.App.debug) println("🟡 [TFClaimNotify] " + "decode 失败: ${e.message}, raw=${data.take(200)}")
                null
            }
        }
    }
}
