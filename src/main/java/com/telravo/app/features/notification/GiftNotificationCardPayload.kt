/*
 * Carries a gift notification card as JSON text: encode turns the data class into a string and
 * decode turns it back, both through one shared Json instance. Neither throws; encode yields an
 * empty string and decode yields null on failure. isGiftNotificationPayload only scans the raw
 * text for the businessType key and the constant value, so it is a cheap check before a full
 * decode.
 */
package com.telravo.app.features.notification

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 系统礼物通知卡片载荷
 *
 * 以 JSON 字符串传递，收到后通过 [decode] 还原。
 */
@Serializable
data class GiftNotificationCardPayload(
    /** 业务类型标识，靠此字段识别"礼物通知卡片"类消息 */
    val businessType: String = BUSINESS_TYPE,

    /* ==================== 礼物本身 ==================== */

    val giftId: Long = 0L,
    val giftName: String = "",
    val giftIcon: String = "",
    val count: Int = 1,

    /* ==================== 寄送者 ==================== */

    val senderUserID: String = "",
    val senderNickname: String = "",
    val senderFaceURL: String = "",

    /* ==================== 寄送目标 ==================== */

    val receiverUserID: String = "",
    val receiverNickname: String = "",
    val receiverFaceURL: String = "",

    /* ==================== 元数据 ==================== */

    val sendRecordId: Long = 0L,
    val ts: Long = 0L,

    /** 单价 */
    val price: Long = 0L
) {
    companion object {
        const val BUSINESS_TYPE = "GIFT_NOTIFICATION_CARD"

        /**
         * Shared by encode and decode. encodeDefaults writes fields still at their default, such
         * as businessType, so the text check can find it.
         */
        private val json = Json {
            ignoreUnknownKeys = true    // 忽略未知字段
            isLenient = true
            coerceInputValues = true    // null 字段统一走默认值
            encodeDefaults = true
        }

        /** 编码为 JSON 字符串；失败返回空串 */
        fun encode(payload: GiftNotificationCardPayload): String = try {
            json.encodeToString(serializer(), payload)
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("\uD83D\uDFE1 [GiftNotifCardPayload] " + "encode 失败: ${e.message}")
            }
            ""
        }

        /** 解析 JSON → 载荷；空白或解析失败返回 null */
        fun decode(data: String?): GiftNotificationCardPayload? {
            if (data.isNullOrBlank()) return null
            return try {
                // businessType is not checked here, and missing keys take constructor defaults, so
                // "{}" decodes to an all-default payload.
                json.decodeFromString(serializer(), data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    // Only the first 200 characters of the input are logged.
                    println("\uD83D\uDFE1 [GiftNotifCardPayload] " + "decode 失败: ${e.message}, raw=${data.take(200)}")
                }
                null
            }
        }

        /** 快速判定是否是礼物通知卡片 */
        fun isGiftNotificationPayload(data: String?): Boolean =
            !data.isNullOrBlank() && data.contains("\"businessType\"") && data.contains("\"$BUSINESS_TYPE\"")
    }
}
