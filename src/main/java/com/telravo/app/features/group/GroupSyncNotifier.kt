/*
 * Pushes a finished group edit out in two steps: it posts AppEvent.GroupSettingsSynced on
 * AppEventBus so this client refreshes, then hands the change to OpenIM. notifyBasicInfoChanged
 * forwards name, avatar, notice and introduction through OpenIMGroupManager.setGroupInfo.
 * notifyBusinessConfigChanged serialises a list of FieldChange into a JSON payload, wraps it with
 * createCustomMessage and sends it to the IM group with sendMessage. In both, once the
 * early-return checks pass, the local event is posted before the SDK call, so a failed SDK call
 * still leaves the local refresh done. SDK results are only printed, and only when
 * AppConfig.App.debug is set.
 */
package com.telravo.app.features.group

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.openim.OpenIMGroupManager
import com.telravo.app.openim.OpenIMLoginCallback
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMMessageSendCallback
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 群设置改动完成之后，通知本端刷新并把变更同步给群成员的入口。
 *
 * 通过 [AppEventBus] 发出 [AppEvent.GroupSettingsSynced]，再经 OpenIM 把变更下发到群。
 * 日志只在 debug 构建下输出。
 */
object GroupSyncNotifier {
    /**
     * Prefix of every debug log line, placed between the status emoji and the message.
     */
    private const val TAG = "GroupSyncNotifier"

    /**
     * 业务群配置变更事件的 businessType。
     */
    const val BUSINESS_TYPE_GROUP_CONFIG_CHANGED = "GROUP_CONFIG_CHANGED"

    /**
     * Default operatorRole; the value goes into the payload and to GroupConfigNoticeFormatter as
     * is, and any other string is accepted unchecked.
     */
    const val ROLE_MASTER = "master"
    const val ROLE_ADMIN = "admin"

    /**
     * 通知一次群基本信息（名称 / 头像 / 公告 / 简介）的变更。
     *
     * 四项全部为 null 时不做任何事；传给 SDK 时 null 以空字符串代替。
     *
     * @param groupId       业务群 id（事件路由用）
     * @param imGroupId     OpenIM 群 id，默认与 [groupId] 相同
     * @param groupName     群名称
     * @param faceURL       群头像 URL
     * @param notification  群公告正文
     * @param introduction  群简介
     */
    fun notifyBasicInfoChanged(
        groupId: String,
        imGroupId: String = groupId,
        groupName: String? = null,
        faceURL: String? = null,
        notification: String? = null,
        introduction: String? = null
    ) {
        // Only an empty string is rejected; a whitespace-only id still goes through.
        if (groupId.isEmpty()) return
        if (groupName == null && faceURL == null &&
            notification == null && introduction == null) {
            return
        }
        // Posted before setGroupInfo and regardless of its outcome, so listeners refresh even when
        // the SDK call later fails.
        AppEventBus.post(AppEvent.GroupSettingsSynced(groupId))
        OpenIMGroupManager.setGroupInfo(
            imGroupId,
            groupName ?: "",
            faceURL ?: "",
            notification ?: "",
            introduction ?: "",
            "",
            object : OpenIMLoginCallback {
                // Both callbacks only log in debug builds; the caller never learns whether
                // setGroupInfo succeeded.
                override fun onSuccess(data: String?) {
                    if (AppConfig.App.debug) {
                        println(
                            "🟢 [$TAG] " +
                                "setGroupInfo 成功 groupId=$groupId imGroupId=$imGroupId " +
                                "groupName=${groupName != null} faceURL=${faceURL != null} " +
                                "notification=${notification != null} introduction=${introduction != null}"
                        )
                    }
                }
                override fun onError(code: Int, error: String) {
                    if (AppConfig.App.debug) {
                        println(
                            "🟡 [$TAG] " +
                                "setGroupInfo 失败 groupId=$groupId imGroupId=$imGroupId " +
                                "code=$code error=$error"
                        )
                    }
                }
            }
        )
    }

    /**
     * 群配置中被改动的一个字段。
     *
     * 序列化时只写出非 null 的 `on`。
     *
     * @param field      字段 key
     * @param on         开关值；无开关的字段传 null
     */
    data class FieldChange(val field: String, val on: Boolean?)

    /**
     * 群配置变更通知。
     *
     * 先发出 [AppEvent.GroupSettingsSynced]，再把载荷
     * `{businessType, groupId, operatorRole, changes, fields, ts}` 作为自定义消息发到 IM 群，
     * 消息描述由 [GroupConfigNoticeFormatter] 生成。
     *
     * @param groupId       业务群 id
     * @param imGroupId     IM 群 id，默认与 groupId 相同
     * @param operatorRole  操作者角色（[ROLE_MASTER] / [ROLE_ADMIN]）
     * @param changes       被改动的字段集合；为空时不做任何事
     */
    fun notifyBusinessConfigChanged(
        groupId: String,
        imGroupId: String = groupId,
        operatorRole: String = ROLE_MASTER,
        changes: List<FieldChange>
    ) {
        if (groupId.isEmpty()) return
        if (changes.isEmpty()) return

        // 通知本端刷新
        AppEventBus.post(AppEvent.GroupSettingsSynced(groupId))

        // 自定义消息的 data 载荷
        val dataObj = buildJsonObject {
            put("businessType", BUSINESS_TYPE_GROUP_CONFIG_CHANGED)
            put("groupId", groupId)
            put("operatorRole", operatorRole)
            put("changes", buildJsonArray {
                changes.forEach { change ->
                    add(buildJsonObject {
                        put("field", change.field)
                        change.on?.let { on -> put("on", JsonPrimitive(on)) }
                    })
                }
            })
            put("fields", buildJsonArray { changes.forEach { add(JsonPrimitive(it.field)) } })
            // Falls back to 0 when the clock call throws, so the payload always has a ts.
            put("ts", timeMillis())
        }.toString()
        val offlineText = GroupConfigNoticeFormatter.format(operatorRole, changes)
        /**
         * Only createCustomMessage is guarded; an exception thrown from sendMessage inside
         * onSuccess is not caught here and reaches the caller.
         */
        runCatching {
            OpenIMMessageManager.createCustomMessage(dataObj, "", offlineText)
        }.onSuccess { clientMsgId ->
            if (clientMsgId.isNotEmpty()) {
                // Addressed to imGroupId, while the event and payload carry the business groupId.
                OpenIMMessageManager.sendMessage(
                    clientMsgId,
                    "",
                    imGroupId,
                    "",
                    "",
                    object : OpenIMMessageSendCallback {
                        // Progress is ignored; only the final result is logged.
                        override fun onProgress(progress: Long) = Unit
                        override fun onSuccess(data: String?) {
                            if (AppConfig.App.debug) {
                                // changes prints through the data class toString, e.g.
                                // FieldChange(field=a, on=true).
                                println(
                                    "🟢 [$TAG] " +
                                        "业务配置变更通知已下发 groupId=$groupId imGroupId=$imGroupId " +
                                        "operatorRole=$operatorRole changes=$changes"
                                )
                            }
                        }
                        override fun onError(code: Int, error: String) {
                            if (AppConfig.App.debug) {
                                println(
                                    "🟡 [$TAG] " +
                                        "sendMessage 失败 groupId=$groupId imGroupId=$imGroupId code=$code error=$error"
                                )
                            }
                        }
                    }
                )
            } else {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] " + "createCustomMessage 返回空 clientMsgID groupId=$groupId")
                }
            }
        }.onFailure { e ->
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] " + "createCustomMessage 失败 groupId=$groupId msg=${e.message}")
            }
        }
    }

    /** 当前时间毫秒；取时间失败时返回 0。 */
    private fun timeMillis(): Long =
        runCatching { currentTimeMillis() }.getOrDefault(0L)
}
