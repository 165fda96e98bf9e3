/*
 * Holds the product-share custom message body and converts it to JSON and back through one shared
 * Json instance. encode returns an empty string on failure and decode returns null, and each
 * prints the error only when debug is on, so callers check the result instead of catching. Every
 * field has a default, so partial JSON still decodes.
 */
package com.telravo.app.features.chat.productshare

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 商品分享自定义消息体
 *
 * BusinessType: "PRODUCT_SHARE"
 */
@Serializable
data class ProductSharePayload(
    /** 固定值，标识此消息为商品分享消息 */
    val businessType: String = BUSINESS_TYPE,

    /** 商品 ID */
    val productId: String = "",

    /** 商品名称 */
    val productName: String = "",

    /** 商品主图 URL */
    val productImage: String = "",

    /** 商品价格 */
    val productPrice: String = "",

    /** 店铺 URL */
    val shopUrl: String = "",

    /** 发送者用户ID */
    val senderUserID: String = "",

    /** 发送者昵称 */
    val senderNickname: String = "",

    /** 发送者头像 URL */
    val senderFaceURL: String = "",

    /** 消息时间戳 */
    val ts: Long = 0L
) {
    companion object {
        const val BUSINESS_TYPE = "PRODUCT_SHARE"

        // 宽松解析：忽略未知字段，并始终输出默认值
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            // A JSON null for a field is replaced by that field's default instead of failing the
            // decode.
            coerceInputValues = true
            encodeDefaults = true
        }

        /**
         * 将 ProductSharePayload 序列化为 JSON 字符串，失败时返回空字符串
         */
        fun encode(payload: ProductSharePayload): String {
            return try {
                json.encodeToString(serializer(), payload)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [ProductSharePayload] " + "encode 失败: ${e.message}")
                }
                ""
            }
        }

        /**
         * 尝试将 customData 字符串解析为 ProductSharePayload
         * 数据为空或解析失败时返回 null
         */
        fun decode(data: String?): ProductSharePayload? {
            // Catches null, empty and whitespace-only input, which includes the empty string a
            // failed encode returns.
            if (data.isNullOrBlank()) return null
            return try {
                // Because defaults fill missing keys, {} decodes to a payload whose businessType
                // is PRODUCT_SHARE.
                json.decodeFromString(serializer(), data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    // The raw text is cut to its first 200 characters to keep the log line short.
                    println("\uD83D\uDFE1 [ProductSharePayload] " + "decode 失败: ${e.message}, raw=${data.take(200)}")
                }
                null
            }
        }
    }
}
