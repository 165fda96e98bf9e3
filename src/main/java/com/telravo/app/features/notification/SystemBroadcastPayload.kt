/*
 * Decodes a system broadcast message body into display fields and withdrawal details, and formats
 * cent amounts as yuan text. decode accepts either a wrapper whose data field is a JSON string,
 * which is parsed a second time, or the data object itself. The key is always read from the
 * outermost object.
 */
package com.telravo.app.features.notification

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 系统广播（contentType 1000 / 1002）消息内容的解码结果。
 *
 * content 为 JSON：{"key":"...","data":"{...JSON...}"}，或直接为 data 对象本身。
 * data 字段：title、subtitle、cover、detail_url；提现类另有 kind、amount、net_amount（分）、reason。
 */
data class SystemBroadcastPayload(
    val key: String = "",
    val displayTitle: String = "",
    val displaySubtitle: String = "",
    val displayCover: String = "",
    val detailUrl: String = "",
    val withdrawKind: String = "",
    val withdrawAmount: Long = 0,
    val withdrawNetAmount: Long = 0,
    val withdrawReason: String = "",
) {
    /**
     * A payload counts as a withdrawal either through its outer key or through any kind that
     * begins with withdraw_, such as withdraw_approved.
     */
    val isWithdraw: Boolean
        get() = key == "withdraw_notification" || withdrawKind.startsWith("withdraw_")

    /**
     * The function form carries the JVM name checkWithdraw so it does not clash on the JVM with
     * the property getter isWithdraw.
     */
    @JvmName("checkWithdraw")
    fun isWithdraw(): Boolean = isWithdraw

    val isWithdrawApproved: Boolean
        get() = withdrawKind == "withdraw_approved"

    val displayAmountText: String
        get() = yuanText(withdrawAmount)

    val displayNetAmountText: String
        get() = yuanText(withdrawNetAmount)

    companion object {
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        /** 空串或解析失败返回 null */
        fun decode(content: String?): SystemBroadcastPayload? {
            if (content.isNullOrBlank()) return null
            return try {
                val outer = json.parseToJsonElement(content).jsonObject
                val dataStr = (outer["data"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                // Only a non-blank string in data triggers the second parse. If data is absent,
                // blank or a JSON object rather than a string, the fields are read from the outer
                // object.
                val data: JsonObject = if (dataStr.isNotBlank()) json.parseToJsonElement(dataStr).jsonObject else outer
                fun s(k: String) = (data[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
                SystemBroadcastPayload(
                    key = (outer["key"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    displayTitle = s("title"),
                    displaySubtitle = s("subtitle"),
                    displayCover = s("cover"),
                    detailUrl = s("detail_url"),
                    withdrawKind = s("kind"),
                    withdrawAmount = s("amount").toLongOrNull() ?: 0,
                    withdrawNetAmount = s("net_amount").toLongOrNull() ?: 0,
                    withdrawReason = s("reason"),
                )
            } catch (_: Exception) {
                // Any parse failure, including an inner data string that is not a JSON object,
                // yields null rather than a partial payload.
                null
            }
        }

        /** 分 → "¥12.34"；非正数为空串 */
        private fun yuanText(cents: Long): String =
            if (cents > 0) "¥${cents / 100}.${(cents % 100).toString().padStart(2, '0')}" else ""
    }
}
