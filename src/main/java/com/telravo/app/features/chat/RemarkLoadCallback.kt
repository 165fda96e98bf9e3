/*
 * Decodes an OpenIM friend list and copies the chat peer's remark into Compose state, along with
 * its nickname when that is not blank. Blank data, bad JSON, no matching userID or an OpenIM error
 * leave both states untouched.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState
import com.telravo.app.openim.OpenIMFriendInfo
import com.telravo.app.openim.OpenIMLoginCallback
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString

/**
 * 拉取 OpenIM 侧好友列表（用来获取最新昵称和备注）的回调
 */
class RemarkLoadCallback(
    private val screen: ChatDetailScreen,
    private val currentRemarkState: MutableState<String>,
    private val originalNicknameState: MutableState<String>
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        if (data.isNullOrBlank()) return

        try {
            // Unknown keys are ignored so that extra OpenIM fields don't make decoding throw.
            val json = Json { ignoreUnknownKeys = true }
            val friends = json.decodeFromString<List<OpenIMFriendInfo>>(data)

            // 找到当前好友
            val me = friends.find { it.userID == screen.peerUserID }

            if (me != null) {
                // The remark is copied even when blank, so a removed remark clears the shown one.
                currentRemarkState.value = me.remark

                // ✨✨✨ 同时更新 OpenIM 同步过来的“原始昵称” ✨✨✨
                if (me.nickname.isNotBlank()) {
                    originalNicknameState.value = me.nickname
                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    override fun onError(code: Int, error: String) {
    }
}
