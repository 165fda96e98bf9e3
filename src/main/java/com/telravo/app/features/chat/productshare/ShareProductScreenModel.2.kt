package com.telravo.app.features.chat.productshare

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.HanPinyin
import com.telravo.app.features.contacts.computeSection
import com.telravo.app.features.home.conversation.ConversationItemUI
import com.telravo.app.features.home.conversation.toUI
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMConversationParser
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 拉取最近会话列表，按最新消息时间倒序；失败时返回空列表。
 */
suspend fun loadRecentConversations(): List<ConversationItemUI> =
    suspendCoroutine { cont ->
        OpenIMConversationManager.getAllConversationList(object : OpenIMLoginCallback {
            override fun onSuccess(data: String) {
                // Conversations that toUI cannot map are dropped, and the rest are sorted newest
                // first.
                val list = OpenIMConversationParser.parseConversationList(data)
                    .mapNotNull { it.toUI() }
                    .sortedByDescending { it.latestMsgSendTime }
                cont.resume(list)
            }

            override fun onError(code: Int, error: String) {
                if (AppConfig.App.debug) {
                    println("🟡 [ShareProductSM] " + "getAllConversationList 失败: $code $error")
                }
                // Errors resume with an empty list, so callers never see an exception and the
                // suspension always ends; an empty result can mean either a failure or no
                // conversations.
                cont.resume(emptyList())
            }
        })
    }

/** 会话 → 分享目标（类型 2/3 为群，缺 groupID 时返回 null；其余为单聊，缺 userID 时返回 null） */
fun ConversationItemUI.toShareTarget(): ShareTarget? {
    // Types 2 and 3 are groups; every other type is treated as a single chat.
    if (conversationType == 2 || conversationType == 3) {
        if (groupID.isBlank()) return null
        return ShareTarget(
            key = "conv_$conversationID",
            showName = showName.ifBlank { groupID },
            faceURL = faceURL,
            subtitle = lastMessage,
            trailing = formattedTime,
            isGroup = true,
            groupID = groupID,
        )
    }
    if (userID.isBlank()) return null
    return ShareTarget(
        key = "conv_$conversationID",
        showName = showName.ifBlank { userID },
        faceURL = faceURL,
        subtitle = lastMessage,
        trailing = formattedTime,
        isGroup = false,
        userID = userID,
    )
}

/** 按分组字母排序（"#" 组置后），再依次按拼音、显示名排序。 */
private fun sortedBySection(items: List<ShareTarget>): List<ShareTarget> {
    // Section and pinyin are computed once per item before sorting rather than in every
    // comparison; the 0/1 key puts the "#" section after all letter sections.
    return items.map { item ->
        Triple(item, computeSection(item.showName), HanPinyin.pinyinSpellOfName(item.showName))
    }.sortedWith(
        compareBy<Triple<ShareTarget, String, String>>({ if (it.second == "#") 1 else 0 })
            .thenBy { it.second }
            .thenBy { it.third }
            .thenBy { it.first.showName },
    ).map { it.first }
}
