/*
 * Saves the peer's remark to the backend, then mirrors it into local state, a toast and OpenIM. If
 * the backend call throws, nothing else happens.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState
import com.telravo.app.api.FriendApi
import com.telravo.app.core.ui.AppToast
import com.telravo.app.openim.OpenIMFriendshipManager
import kotlin.collections.listOf

/**
 * 保存备注逻辑
 */
suspend fun saveRemark(
    screen: ChatDetailScreen,
    remark: String,
    isRemarkCleared: Boolean,
    currentRemarkState: MutableState<String>
) {
    // 1. 更新你后端
    try {
        // A blank remark is sent as it is; isRemarkCleared only picks the toast text.
        FriendApi.setRemark(
            userId = screen.peerUserID,
            remark = remark
        )
    } catch (e: Exception) {
        return
    }

    // 2. 更新本地标题
    currentRemarkState.value = remark

    // 3. Toast
    AppToast.show(if (isRemarkCleared) "备注已清空" else "备注修改成功")

    // 4. OpenIM 同步
    OpenIMFriendshipManager.updateFriends(
        listOf(screen.peerUserID),
        remark,
        "",
        SaveRemarkCallback()
    )
}
