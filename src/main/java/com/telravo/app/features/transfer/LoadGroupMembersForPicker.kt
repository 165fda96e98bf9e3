package com.telravo.app.features.transfer

import com.telravo.app.openim.OpenIMGroupManager
import com.telravo.app.openim.OpenIMGroupMembersInfo
import com.telravo.app.openim.OpenIMGroupParser
import com.telravo.app.openim.OpenIMLoginCallback

/**
 * 拉取群成员（最多 1000 人）供选人弹层使用；失败时回调空列表，调用方据此结束加载态。
 */
internal fun loadGroupMembers(groupID: String, onLoaded: (List<OpenIMGroupMembersInfo>) -> Unit) {
    OpenIMGroupManager.getGroupMemberList(groupID, 0, 0, 1000, object : OpenIMLoginCallback {
        override fun onSuccess(data: String?) {
            onLoaded(OpenIMGroupParser.parseGroupMemberList(data))
        }

        override fun onError(code: Int, error: String) {
            onLoaded(emptyList())
        }
    })
}
