/*
 * Converts reward message bodies between RewardPayload and JSON text, using one shared Json
 * instance in the companion for both directions. encode and decode catch every exception and
 * signal failure with an empty string or null, logging only when AppConfig.App.debug is on.
 * isRewardPayload is a cheap substring pre-check that never runs the parser.
 */
package com.telravo.app.features.reward

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 打赏消息的 body。
 *
 * businessType 默认是 REWARD_SEND，用于识别打赏消息。
 */
@Serializable
data class RewardPayload(
    val businessType: String = BUSINESS_TYPE,
    val outTradeNo: String = "",
    val amount: Long = 0L,
    val remark: String = "",
    val groupID: String = "",
    val senderUserID: String = "",
    val senderNickname: String = "",
    val senderFaceURL: String = "",
    val receiverUserID: String = "",
    val receiverNickname: String = "",
    val ts: Long = 0L
) {
    companion object {
        const val BUSINESS_TYPE = "REWARD_SEND"

        // kotlinx.serialization 编解码入口；ignoreUnknownKeys 忽略未知字段
        // coerceInputValues 让 null 等不合法的输入值回落到默认值
        private val json = Json {
            ignoreUnknownKeys = true
            // Lenient mode also accepts loosely formed input, such as unquoted keys or unquoted
            // string values.
            isLenient = true
            coerceInputValues = true
            // Makes businessType always appear in the output even at its default value; without
            // it, encoded bodies would lack the "REWARD_SEND" text that isRewardPayload looks for.
            encodeDefaults = true
        }

        /** 序列化为 JSON；失败时返回空串 */
        fun encode(payload: RewardPayload): String {
            return try {
                json.encodeToString(serializer(), payload)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [RewardPayload] encode 失败: ${e.message}")
                }
                ""
            }
        }

        /**
         * 解析 body；空串或非法 JSON 直接返回 null，不抛异常。
         */
        fun decode(data: String?): RewardPayload? {
            // Blank input, including whitespace only, returns null before the parser is reached.
            if (data.isNullOrBlank()) return null
            return try {
                // Absent fields take their constructor defaults and businessType is not checked,
                // so an object with no known fields decodes to an all-default payload.
                json.decodeFromString(serializer(), data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [RewardPayload] decode 失败: ${e.message}")
                }
                null
            }
        }

        /** 判断 body 是否属于打赏业务（同时含 "businessType" 与 "REWARD_SEND" 字样）；不做反序列化 */
        fun isRewardPayload(data: String?): Boolean {
            // The two substrings are checked independently, so {"businessType": "REWARD_SEND"}
            // with a space after the colon still matches.
            if (data.isNullOrBlank()) return false
            // 这里只做轻量字符串判定，不解析 JSON
            return data.contains("\"businessType\"") && data.contains("\"$BUSINESS_TYPE\"")
        }
    }
}
