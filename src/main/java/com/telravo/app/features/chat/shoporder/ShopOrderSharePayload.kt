/*
 * Converts an order-share chat card between the data class and a JSON string, using one lenient
 * Json instance held in the companion. encode never throws and returns an empty string on failure.
 * decode returns null for null, blank or unparseable input, so callers must check for both
 * results.
 */
package com.telravo.app.features.chat.shoporder

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 订单分享卡片消息载荷。
 *
 * 所有字段都有默认值（字符串为空字符串，数字为 0），缺失字段在 decode 时按默认值填充。
 */
@Serializable
data class ShopOrderSharePayload(
    /** 业务标识，默认为 SHOP_ORDER_SHARE。 */
    val businessType: String = BUSINESS_TYPE,

    val orderNo: String = "",
    val statusText: String = "",
    val merchantName: String = "",
    val goodsTitle: String = "",
    val goodsCover: String = "",

    /** 金额（分）。 */
    val amountCents: Long = 0,
    val itemCount: Int = 0,

    val orderId: Long = 0,
    val subOrderId: Long = 0,

    val senderUserID: String = "",
    val senderNickname: String = "",
    val senderFaceURL: String = "",

    val ts: Long = 0,
) {
    companion object {
        const val BUSINESS_TYPE: String = "SHOP_ORDER_SHARE"

        /**
         * encodeDefaults writes every field, businessType included, even when it still holds its
         * default. coerceInputValues turns a JSON null in a non-null field into that field's
         * default.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            encodeDefaults = true
        }

        fun encode(payload: ShopOrderSharePayload): String = try {
            json.encodeToString(serializer(), payload)
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [ShopOrderSharePayload] encode 失败: ${e.message}")
            }
            ""
        }

        fun decode(data: String?): ShopOrderSharePayload? {
            // Blank text such as "  " returns null here without reaching the parser.
            if (data.isNullOrBlank()) return null
            return try {
                json.decodeFromString(serializer(), data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    // Only the first 200 characters of the raw text are logged.
                    println("🟡 [ShopOrderSharePayload] decode 失败: ${e.message}, raw=${data.take(200)}")
                }
                null
            }
        }
    }
}
