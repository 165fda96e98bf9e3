/*
 * Carries a shared AI role as a JSON content card. The of function copies an AiRoleCard's display
 * fields, plus sender details and a timestamp, into a payload. The encode function turns the
 * payload into the card's data string, and decode parses it back, where toCard rebuilds an
 * AiRoleCard from the saved fields. Both conversions share one lenient Json instance and signal
 * failure with an empty string or null instead of throwing.
 */
package com.telravo.app.features.airole.share

import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * AI 角色分享负载(内部内容卡片)
 *
 * 业务标识 `AI_ROLE_SHARE`,data 为本对象的 JSON。
 *
 * 保存了分享时的展示字段。
 */
@Serializable
data class AiRoleSharePayload(
    val businessType: String = BUSINESS_TYPE,
    val roleId: String = "",
    val name: String = "",
    val avatarUrl: String = "",
    val coverUrl: String = "",
    val coverVideoUrl: String = "",
    val tagline: String = "",
    val openingLine: String = "",
    val senderUserID: String = "",
    val senderNickname: String = "",
    val senderFaceURL: String = "",
    val ts: Long = 0
) {
    /** 由负载重建 [AiRoleCard],其余字段取默认值 */
    fun toCard(): AiRoleCard = AiRoleCard(
        roleId = roleId, name = name, avatarUrl = avatarUrl,
        coverUrl = coverUrl, coverVideoUrl = coverVideoUrl,
        tagline = tagline, openingLine = openingLine
    )

    companion object {
        // Default for businessType, so payloads built with the default carry this tag in their
        // JSON.
        const val BUSINESS_TYPE = "AI_ROLE_SHARE"

        // encodeDefaults writes businessType and empty fields into the output. ignoreUnknownKeys
        // and coerceInputValues let input with extra keys, or nulls in non-null fields, decode to
        // defaults instead of failing.
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
            encodeDefaults = true
        }

        /** 由被分享的 [AiRoleCard] + 发送者信息构建负载 */
        fun of(
            role: AiRoleCard,
            senderUserID: String,
            senderNickname: String,
            senderFaceURL: String,
            ts: Long
        ): AiRoleSharePayload = AiRoleSharePayload(
            roleId = role.roleId,
            name = role.name,
            avatarUrl = role.avatarUrl,
            coverUrl = role.coverUrl,
            coverVideoUrl = role.coverVideoUrl,
            tagline = role.tagline,
            openingLine = role.openingLine,
            senderUserID = senderUserID,
            senderNickname = senderNickname,
            senderFaceURL = senderFaceURL,
            ts = ts
        )

        fun encode(payload: AiRoleSharePayload): String {
            return try {
                // Any exception thrown here yields an empty string, printed only when
                // AppConfig.App.debug is set.
                json.encodeToString(serializer(), payload)
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [AiRoleSharePayload] encode 失败: ${e.message}")
                ""
            }
        }

        fun decode(data: String?): AiRoleSharePayload? {
            // Null or blank input returns null without parsing. A parse failure also returns null,
            // logging at most the first 200 characters of the raw text.
            if (data.isNullOrBlank()) return null
            return try {
                json.decodeFromString(serializer(), data)
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [AiRoleSharePayload] decode 失败: ${e.message}, raw=${data.take(200)}")
                null
            }
        }
    }
}
