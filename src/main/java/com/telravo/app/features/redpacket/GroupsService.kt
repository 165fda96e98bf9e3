/*
 * Supplies group data for the red-packet send page: the member count comes from GroupApi.getInfo,
 * and the member list comes from the IM SDK's callback API, wrapped as a suspend call. Neither
 * method catches anything, so failures reach the caller.
 */
package com.telravo.app.features.redpacket

import com.telravo.app.api.GroupApi
import com.telravo.app.openim.OpenIMGroupManager
import com.telravo.app.openim.OpenIMGroupMembersInfo
import com.telravo.app.openim.OpenIMGroupParser
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/** 群概况：当前成员数（未知为 0）。 */
internal data class GroupSummary(val memberCount: Int)

/**
 * 发红包页用的群数据：成员数取自服务端群信息，成员列表取自 IM。失败时抛出，由调用方兜底。
 */
internal object groupsService {
    /**
     * memberSize is text, and toIntOrNull turns anything unparsable into 0. For example, "12"
     * gives 12, while "", "abc" or a value beyond Int range gives 0.
     */
    suspend fun getGroupSummary(groupID: String): GroupSummary =
        GroupSummary(GroupApi.getInfo(groupID).memberSize.toIntOrNull() ?: 0)

    /**
     * Makes a single getGroupMemberList request with pageSize and suspends until one of the two
     * callbacks resumes the coroutine.
     */
    suspend fun getAllGroupMemberList(groupID: String, pageSize: Int): List<OpenIMGroupMembersInfo> =
        suspendCoroutine { cont ->
            OpenIMGroupManager.getGroupMemberList(groupID, 0, 0, pageSize, object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) {
                    // The parsed list is returned as is, so an empty or null payload yields
                    // whatever OpenIMGroupParser produces for it.
                    cont.resume(OpenIMGroupParser.parseGroupMemberList(data))
                }

                override fun onError(code: Int, error: String) {
                    // The SDK code and message go into the exception text, so the caller sees them
                    // in e.message.
                    cont.resumeWithException(RuntimeException("getGroupMemberList 失败: $code $error"))
                }
            })
        }
}
