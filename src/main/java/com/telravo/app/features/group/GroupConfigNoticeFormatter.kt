/*
 * Turns group-config-change notices carried in a message's custom data JSON into one line of
 * display text. isGroupConfigChangedMessage only screens messages; resolveDisplayText does the
 * parsing. A non-empty changes array is rendered by the role-aware format. Otherwise a legacy
 * fields array is rendered by the list-only format. Both formats map keys through labelOf. A wrong
 * businessType or any parse failure yields the generic empty-list text.
 */
package com.telravo.app.features.group

import com.telravo.app.openim.OpenIMMessageInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 读原生 CUSTOM `data` JSON 转文字。
 */
object GroupConfigNoticeFormatter {

    /**
     * Display label for each config key; a key not listed here is shown raw by labelOf.
     */
    private val FIELD_LABELS: Map<String, String> = mapOf(
        "noticeTop" to "公告置顶",
        "configAudit" to "进群审核",
        "configSpeak" to "全员禁言",
        "configNickname" to "允许修改群昵称",
        "configInvite" to "允许群成员邀请加群",
        "canViewBusinessCard" to "群成员保护",
        "privacyScan" to "扫码进群",
        "privacyNo" to "群号搜索进群",
        "privacyName" to "群名称搜索进群",
        "configPacket" to "允许发红包",
        "configReceive" to "允许领红包",
        "configAmount" to "显示红包金额",
        "configPacketDelay" to "群红包延迟到账",
        "configPacketDelayMinutes" to "延迟到账时间",
        "configMedia" to "允许发送多媒体",
        "configTitle" to "显示群成员头衔",
        "configCall" to "群语音通话",
        "configReward" to "开启打赏",
        "configRewardAmount" to "打赏金额",
    )

    /**
     * Skips unknown keys and accepts lenient input, so extra payload fields or loose JSON syntax
     * don't fail the parse.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun labelOf(field: String): String = FIELD_LABELS[field] ?: field

    /**
     * The match ignores case, so "Admin" and "ADMIN" also match; every other value, including an
     * empty role, falls back to the owner label.
     */
    private fun operatorLabelOf(role: String): String = when (role.lowercase()) {
        "admin" -> "管理员"
        else -> "群主"
    }

    /**
     * Legacy form with no operator info, so it always names the owner; e.g. ["configAudit", "foo"]
     * joins the audit label and the raw "foo".
     */
    fun format(fields: List<String>): String {
        if (fields.isEmpty()) return "群设置已更新"
        val labels = fields.map(::labelOf)
        return "群主修改了「${labels.joinToString("、")}」"
    }

    /**
     * 渲染 `changes[]` 形态通知，按"打开了/关闭了/修改了"分组。
     */
    fun format(operatorRole: String, changes: List<GroupSyncNotifier.FieldChange>): String {
        val operator = operatorLabelOf(operatorRole)
        if (changes.isEmpty()) return "${operator}更新了群设置"
        // A null on means a value edit rather than a toggle, so each change lands in exactly one
        // bucket, and input order is kept inside each bucket.
        val on = changes.filter { it.on == true }.map { labelOf(it.field) }
        val off = changes.filter { it.on == false }.map { labelOf(it.field) }
        val edit = changes.filter { it.on == null }.map { labelOf(it.field) }
        val parts = mutableListOf<String>()
        if (on.isNotEmpty()) parts.add("打开了「${on.joinToString("、")}」")
        if (off.isNotEmpty()) parts.add("关闭了「${off.joinToString("、")}」")
        if (edit.isNotEmpty()) parts.add("修改了「${edit.joinToString("、")}」")
        // Empty buckets are skipped; e.g. one change turned on plus one edited gives the operator,
        // then the opened part and the modified part joined by a full-width comma.
        return operator + parts.joinToString("，")
    }

    fun isGroupConfigChangedMessage(info: OpenIMMessageInfo): Boolean {
        // Only a content type check plus a substring test, with no JSON parse, so
        // resolveDisplayText still re-checks businessType.
        if (info.contentType != 110) return false
        val data = info.customElem?.data ?: return false
        if (data.isBlank()) return false
        return data.contains("GROUP_CONFIG_CHANGED")
    }

    fun resolveDisplayText(info: OpenIMMessageInfo): String {
        val data = info.customElem?.data.orEmpty()
        if (data.isBlank()) return format(emptyList())
        return runCatching {
            val root = json.parseToJsonElement(data).jsonObject
            if (root["businessType"]?.jsonPrimitive?.content != "GROUP_CONFIG_CHANGED") {
                return@runCatching format(emptyList())
            }
            // 优先新格式 changes[]
            val changes = root["changes"] as? JsonArray
            // An empty changes array falls through to the legacy fields path.
            if (changes != null && changes.isNotEmpty()) {
                val opRole = root["operatorRole"]?.jsonPrimitive?.content.orEmpty()
                val list = changes.mapNotNull { element ->
                    runCatching {
                        val obj = element.jsonObject
                        // Entries without a field, or that are not objects, are dropped; a
                        // non-boolean on becomes null and counts as an edit.
                        val field = obj["field"]?.jsonPrimitive?.content ?: return@runCatching null
                        val on = obj["on"]?.jsonPrimitive?.booleanOrNull
                        GroupSyncNotifier.FieldChange(field, on)
                    }.getOrNull()
                }
                return@runCatching format(opRole, list)
            }
            // 兼容旧 fields[] 形态
            val arr = root["fields"]?.jsonArray
            val fields = arr?.mapNotNull { element ->
                runCatching { element.jsonPrimitive.content }.getOrNull()
            }.orEmpty()
            format(fields)
        }.getOrElse { format(emptyList()) }
    }
}
