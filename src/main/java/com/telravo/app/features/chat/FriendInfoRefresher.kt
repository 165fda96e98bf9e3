/*
 * Fetches the peer's profile for a one-to-one chat and writes the derived header, permission, VIP
 * and risk values into ChatScreenModel, then runs the model's blacklist and friendship checks. The
 * class only holds the peer uid and the model. refresh is suspend, so it must be called from a
 * coroutine. A null profile skips every header update but still runs both checks. Any exception
 * ends the refresh where it occurred; code 410 marks the peer deleted and every other failure is
 * only logged.
 */
package com.telravo.app.features.chat

import com.telravo.app.api.FriendApi
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.util.AppLogger

/**
 * 单聊会话内的好友信息刷新：拉取好友信息并更新会话头部等状态。
 * 对方账号已注销（410）时由本类调用 markPeerDeleted。
 */
class FriendInfoRefresher(
    private val uid: String,
    private val model: ChatScreenModel,
) {

    /**
     * 刷新好友信息并更新 header 字段，随后检查拉黑提示与好友关系。
     *
     * 说明：
     * - ApiException(410) 表示对方账号已注销 → markPeerDeleted。
     */
    suspend fun refresh() {
        // The checks sit inside the same try, so a failed fetch skips checkBlackAndInsertTip and
        // checkFriendAndBlockSend.
        try {
            val friend = FriendApi.getInfo(uid, true, false)
            // A null profile leaves all header state as it was, but execution still reaches both
            // checks below.
            if (friend == null) {
                AppLogger.d("ChatSM") { "好友信息为空 userId=$uid（可能已解除关系）" }
            } else {
                // Set only when a non-null profile arrived, before any field is copied.
                model._peerProfileResolved.value = true
                // 打印完整好友详情（调试）
                AppLogger.d("ChatSM") { "[open] 会话详情(单聊) userId=${friend.userId} userNo=${friend.userNo} nickname=${friend.nickname} remark=${friend.remark} portrait=${friend.portrait} gender=${friend.gender} intro=${friend.intro} top=${friend.top} disturb=${friend.disturb} black=${friend.black} friendType=${friend.friendType} friendSource=${friend.friendSource} groupId=${friend.groupId} isSystem=${friend.isSystem} allowReceiveMsg=${friend.allowReceiveMsg} isVip=${friend.isVip} vipExpired=${friend.vipExpired} vipLevel=${friend.vipLevel}" }
                // 系统账号判定：服务端原生 isSystem，或前缀兜底
                val isSystem = friend.isSystem || uid.startsWith("official")
                // The prefix fallback applies even when the server sends isSystem false.
                model._isSystemAccount.value = isSystem
                // 系统账号/客服始终允许接收消息
                model._allowReceiveMsg.value = if (isSystem || model.isCustomerService()) true else friend.allowReceiveMsg
                // 签名作为副标题
                model._peerSubtitle.value = friend.intro.ifBlank { "" }
                // 头像/名称有变化时刷新顶栏，名称优先使用备注
                if (friend.portrait.isNotEmpty() && friend.portrait != model._displayFaceURL.value) {
                    model._displayFaceURL.value = friend.portrait
                }
                // The remark wins unless blank. For example, remark "" and nickname "Amy" gives
                // "Amy", which then passes through correctServerDisplayName.
                val effectiveName = correctServerDisplayName(friend.remark.ifBlank { friend.nickname })
                // An empty result never clears a title that is already shown.
                if (effectiveName.isNotEmpty() && effectiveName != model._displayName.value) {
                    model._displayName.value = effectiveName
                }
                // 会员且未过期才视为 VIP
                val isVip = friend.isVip && !friend.vipExpired
                AppLogger.d("ChatSM") { "[open] isPeerVip=$isVip (isVip=${friend.isVip}, vipExpired=${friend.vipExpired})" }
                // For example, isVip true with vipExpired true stores false, yet vipLevel below is
                // still copied as sent.
                model._isPeerVip.value = isVip
                model._peerVipLevel.value = friend.vipLevel
                model._isPeerPrettyNumber.value = friend.isPrettyNumber
                model._peerRiskLevel.value = friend.riskLevel
                // 系统账号：加载通知账号
                if (isSystem) model.loadNotificationAccountIfNeeded()
            }
            // 拉黑状态检查并插入提示
            model.checkBlackAndInsertTip(uid)
            // 检查好友关系，非好友时拦截发送
            model.checkFriendAndBlockSend(uid)
        } catch (e: ApiException) {
            // Only 410 is treated as deletion; any other API code falls through to the generic
            // log.
            if (e.code == 410) {
                // 对方账号已注销
                AppLogger.w("ChatSM") { "对方账号已注销 uid=$uid msg=${e.serverMessage}" }
                // Header state from this refresh is not updated on this path; only markPeerDeleted
                // runs.
                model.markPeerDeleted(uid)
            } else {
                AppLogger.w("ChatSM") { "好友信息刷新失败: ${e.message}" }
            }
        } catch (e: Exception) {
            AppLogger.w("ChatSM") { "好友信息刷新失败: ${e.message}" }
        }
    }
}
