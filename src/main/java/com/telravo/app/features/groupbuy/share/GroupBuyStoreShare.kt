/*
 * Builds a plain-text summary of a group-buy store and sends it as a text message to a contact or
 * group chat. The text builder adds a line only for fields that are positive or non-blank. The
 * sender checks the access gate, takes either the user ID or the group ID from the target, creates
 * a message from the text, and suspends until the send callback reports success or failure.
 */
package com.telravo.app.features.groupbuy.share

import com.telravo.app.api.model.GroupBuyStore
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.ui.restriction.AccessGate
import com.telravo.app.features.chat.productshare.ShareTarget
import com.telravo.app.features.groupbuy.groupBuyPrice
import com.telravo.app.features.groupbuy.groupBuyRatingText
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMMessageSendCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** 门店分享纯文本（私信转发文本消息展示用）。 */
fun groupBuyStoreShareText(store: GroupBuyStore): String = buildList {
    // A blank store name falls back to a default title, so the first line always has a name.
    add("【${store.name.ifBlank { "团购门店" }}】")
    // A rating of 0.0 or below is left out rather than shown as zero.
    if (store.rating > 0.0) add("评分 ${groupBuyRatingText(store.rating)} 分")
    if (store.dealCount > 0) add("${store.dealCount} 个团购套餐正在热卖")
    if (store.minPriceCents > 0L) add("低至 ${groupBuyPrice(store.minPriceCents)}")
    if (store.address.isNotBlank()) add("地址：${store.address}")
    if (store.businessHours.isNotBlank()) add("营业时间：${store.businessHours}")
    add("来自荟音团购")
}.joinToString(separator = "\n")

/** 向联系人 / 群聊发送团购门店推荐消息，成功返回 true。 */
suspend fun sendGroupBuyStoreToTarget(
    target: ShareTarget,
    store: GroupBuyStore
): Boolean {
    if (!AccessGate.checkSocial()) return false
    // Only the ID that matches the target type is filled in; the other stays empty.
    val targetUserId = if (target.isGroup) "" else target.userID
    val groupId = if (target.isGroup) target.groupID else ""
    // A target whose relevant ID is blank is rejected before any message is built.
    if (targetUserId.isBlank() && groupId.isBlank()) return false

    val text = groupBuyStoreShareText(store)
    if (text.isBlank()) return false

    val messageInfo = OpenIMMessageManager.createTextMessage(text)
    // A blank result from message creation counts as a failed send.
    if (messageInfo.isBlank()) return false

    val senderName = AccountManager.getCurrentAccount()?.displayName.orEmpty()
    val storeName = store.name.ifBlank { "团购门店" }
    // With no current account or a blank display name, the notification drops the sender prefix.
    val notification = if (senderName.isBlank()) {
        "分享了一个团购门店: $storeName"
    } else {
        "$senderName 分享了一个团购门店: $storeName"
    }

    // Either callback resumes the coroutine once; if neither is ever called, the caller stays
    // suspended.
    return suspendCoroutine { cont ->
        OpenIMMessageManager.sendMessage(
            messageInfo,
            targetUserId,
            groupId,
            "[门店分享]",
            notification,
            object : OpenIMMessageSendCallback {
                override fun onSuccess(data: String?) {
                    cont.resume(true)
                }

                override fun onError(code: Int, error: String) {
                    if (AppConfig.App.debug) {
                        println("🟡 [GroupBuyStoreShare] sendMessage 失败: $code $error")
                    }
                    cont.resume(false)
                }

                override fun onProgress(progress: Long) {}
            }
        )
    }
}
