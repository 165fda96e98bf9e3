/*
 * Receives OpenIM SDK message callbacks, which arrive as raw JSON strings, and republishes them on
 * AppEventBus. A new single message is parsed once with OpenIMMessageParser. Its contentType then
 * routes it to the sound notifier and to the group-config, business-notification and RTC handlers,
 * before the raw string is posted as NewMessage. Offline batches are parsed only to write a debug
 * log line. Read receipts, revokes, deletions and extension changes are forwarded as raw strings
 * without parsing.
 */
package com.telravo.app.core.service

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.notification.MessageNotificationManager
import com.telravo.app.features.notification.BusinessNotificationHandler
import com.telravo.app.openim.OpenIMMessageListener
import com.telravo.app.openim.OpenIMMessageParser

/**
 * 消息事件监听器实现类
 *
 * 职责：接收 OpenIM SDK 消息事件回调，转发到 AppEventBus
 * - 新消息到达 -> 消息提示音 + 业务通知处理
 * - 已读回执 -> 转发到 AppEventBus
 * - 消息撤回/删除/扩展变更 -> 转发到 AppEventBus
 */
class OpenIMMessageEventListener : OpenIMMessageListener {

    override fun onRecvNewMessage(msg: String) {
        // parseMessage can return null. In that case every contentType branch below is skipped,
        // but the sound notifier still gets the raw text and NewMessage is still posted.
        val info = OpenIMMessageParser.parseMessage(msg)
        // The preview is used only in the debug log and falls back to an empty string when info is
        // null.
        val preview = info?.let { OpenIMMessageParser.extractText(it, OpenIMService.currentUserID()) } ?: ""
        if (AppConfig.App.debug) {
            println(
                "🟢 [OpenIMService] 业务层收到单条消息 contentType=${info?.contentType}" +
                    " sessionType=${info?.sessionType} sendID=${info?.sendID} recvID=${info?.recvID}" +
                    " groupID=${info?.groupID} clientMsgID=${info?.clientMsgID} seq=${info?.seq}" +
                    " senderNickname=${info?.senderNickname} senderFaceUrl=${info?.senderFaceUrl?.take(80)}" +
                    " preview=${preview.take(60)} rawLen=${msg.length}"
            )
        }
        // RTC 邀请，或群聊中的 RTC 自定义信令：打印完整消息
        if (info != null && (info.contentType == 1101 || info.contentType == 110 && info.sessionType == 2)) {
            // Because && binds tighter than ||, this prints every contentType 1101 message but
            // contentType 110 only when sessionType is 2.
            if (AppConfig.App.debug) println("🟢 [OpenIMService] 🔍 [RTC群聊调试] 完整消息JSON:\n$msg")
        }

        // 声音提醒逻辑
        runCatching {
            // Each step runs in its own runCatching, so an exception in one handler is swallowed
            // and logged only when AppConfig.App.debug is set. Later handlers and the final post
            // still run.
            MessageNotificationManager.onNewMessage(msg)
        }.onFailure { e ->
            if (AppConfig.App.debug) println("🟡 [OpenIMService] 消息提示音处理失败: ${e.message}")
        }
        // 群配置变更处理
        if (info != null && info.contentType == 200) {
            runCatching {
                OpenIMService.handleGroupConfigChangedCustomMessage(info)
            }.onFailure { e ->
                if (AppConfig.App.debug) println("🟡 [OpenIMService] 群配置变更处理失败: ${e.message}")
            }
        }
        // 业务通知
        if (info != null && info.contentType == 2001) {
            runCatching {
                BusinessNotificationHandler.handle(info)
            }.onFailure { e ->
                if (AppConfig.App.debug) println("🟡 [OpenIMService] 业务通知处理失败: ${e.message}")
            }
        }
        // RTC 邀请
        if (info != null && info.contentType == 1101) {
            runCatching {
                OpenIMService.handleRtcCallInvite(info, msg)
            }.onFailure { e ->
                if (AppConfig.App.debug) println("🟡 [OpenIMService] RTC 邀请处理失败: ${e.message}")
            }
        }
        // RTC 自定义信令
        if (info != null && info.contentType == 110) {
            runCatching {
                // Unlike the debug print above, this handler runs for contentType 110 in every
                // session type, not only sessionType 2.
                OpenIMService.handleRtcCustomSignal(info, msg)
            }.onFailure { e ->
                if (AppConfig.App.debug) println("🟡 [OpenIMService] RTC 自定义信令处理失败: ${e.message}")
            }
        }
        // Posted last and unconditionally with the unparsed text, after every handler has run or
        // failed.
        AppEventBus.post(AppEvent.NewMessage(msg))
    }

    override fun onRecvC2CReadReceipt(list: String) {
        AppEventBus.post(AppEvent.C2CReadReceipt(list))
    }

    override fun onRecvGroupMessageReadReceipt(list: String) {
        AppEventBus.post(AppEvent.GroupReadReceipt(list))
    }

    /** 消息撤回 */
    override fun onRecvMessageRevokedV2(info: String) {
        AppEventBus.post(AppEvent.MessageRevoked(info))
    }

    override fun onRecvMessageExtensionsChanged(msgID: String, list: String) {
        AppEventBus.post(AppEvent.MessageExtensionsChanged(msgID, list))
    }

    override fun onRecvMessageExtensionsDeleted(msgID: String, list: String) {
        AppEventBus.post(AppEvent.MessageExtensionsDeleted(msgID, list))
    }

    override fun onRecvMessageExtensionsAdded(msgID: String, list: String) {
        AppEventBus.post(AppEvent.MessageExtensionsAdded(msgID, list))
    }

    override fun onMsgDeleted(msg: String) {
        AppEventBus.post(AppEvent.MessageDeleted(msg))
    }

    override fun onRecvOfflineNewMessages(list: String) {
        // 离线消息日志
        runCatching {
            // Parsing here serves only the log. A parse failure is caught by the surrounding
            // runCatching, and the raw list is still posted below.
            val messages = OpenIMMessageParser.parseMessageList(list)
            // Only the first message of the batch is described. For an empty batch, count is 0 and
            // every first* field logs as null.
            val first = messages.firstOrNull()
            val preview = first?.let { OpenIMMessageParser.extractText(it, OpenIMService.currentUserID()) } ?: ""
            if (AppConfig.App.debug) {
                println(
                    "🟢 [OpenIMService] 业务层收到离线消息 count=${messages.size}" +
                        " firstSessionType=${first?.sessionType} firstSendID=${first?.sendID}" +
                        " firstRecvID=${first?.recvID} firstGroupID=${first?.groupID}" +
                        " firstClientMsgID=${first?.clientMsgID} firstPreview=${preview.take(60)}" +
                        " rawLen=${list.length}"
                )
            }
        }.onFailure { error ->
            if (AppConfig.App.debug) println("🟡 [OpenIMService] 离线消息日志解析失败: ${error.message}")
        }

        AppEventBus.post(AppEvent.OfflineNewMessages(list))
    }
}
