/*
 * Parses the loaded group members into the shared members state on success. It clears
 * loadingMembers on both success and error, so anything bound to that flag stops loading either
 * way.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.MutableState
import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMGroupMembersInfo
import com.telravo.app.openim.OpenIMGroupParser
import com.telravo.app.openim.OpenIMLoginCallback

/**
 * 加载群成员回调：接收 onSuccess / onError。
 * 持有 members 和 loadingMembers 两个状态引用，在成功/失败时更新。
 */
class GiftBottomSheetLoginCallback internal constructor(
    private val members: MutableState<List<OpenIMGroupMembersInfo>>,
    private val loadingMembers: MutableState<Boolean>,
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        members.value = OpenIMGroupParser.parseGroupMemberList(data)
        loadingMembers.value = false
    }

    /**
     * On error the members list keeps its previous value; only the loading flag changes.
     */
    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) {
            println("🟡 [GiftBottomSheet] 加载群成员失败 code=$code $error")
        }
        loadingMembers.value = false
    }
}
