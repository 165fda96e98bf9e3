/*
 * Bridges OpenIM SDK group callbacks into the app event bus: each callback wraps its payload
 * unchanged in the matching AppEvent and posts it through AppEventBus. Only a group-info change
 * does more, also asking OpenIMService to silently refresh that group. The listener keeps no state
 * of its own.
 */
package com.telravo.app.core.service

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.openim.OpenIMGroupApplicationInfo
import com.telravo.app.openim.OpenIMGroupInfo
import com.telravo.app.openim.OpenIMGroupListener
import com.telravo.app.openim.OpenIMGroupMembersInfo

/**
 * 群组事件监听器实现类
 *
 * 职责：接收 OpenIM SDK 群组事件回调，转发到 AppEventBus
 */
class OpenIMGroupEventListener : OpenIMGroupListener {

    override fun onJoinedGroupAdded(info: OpenIMGroupInfo) {
        AppEventBus.post(AppEvent.JoinedGroupAdded(info))
    }

    override fun onJoinedGroupDeleted(info: OpenIMGroupInfo) {
        AppEventBus.post(AppEvent.JoinedGroupDeleted(info))
    }

    override fun onGroupMemberAdded(info: OpenIMGroupMembersInfo) {
        AppEventBus.post(AppEvent.GroupMemberAdded(info))
    }

    override fun onGroupMemberDeleted(info: OpenIMGroupMembersInfo) {
        AppEventBus.post(AppEvent.GroupMemberDeleted(info))
    }

    override fun onGroupApplicationAdded(info: OpenIMGroupApplicationInfo) {
        AppEventBus.post(AppEvent.GroupApplicationAdded(info))
    }

    override fun onGroupApplicationAccepted(info: OpenIMGroupApplicationInfo) {
        AppEventBus.post(AppEvent.GroupApplicationAccepted(info))
    }

    override fun onGroupApplicationRejected(info: OpenIMGroupApplicationInfo) {
        AppEventBus.post(AppEvent.GroupApplicationRejected(info))
    }

    /** 群信息变更 */
    override fun onGroupInfoChanged(info: OpenIMGroupInfo) {
        // The change event is posted before the refresh is requested, so subscribers still get it
        // if silentRefreshGroup throws. The refresh is keyed by the group's groupID alone.
        AppEventBus.post(AppEvent.GroupInfoChanged(info))
        // 同时触发静默刷新群设置信息
        OpenIMService.silentRefreshGroup(info.groupID)
    }

    override fun onGroupApplicationDeleted(info: OpenIMGroupApplicationInfo) {
        AppEventBus.post(AppEvent.GroupApplicationDeleted(info))
    }

    override fun onGroupMemberInfoChanged(info: OpenIMGroupMembersInfo) {
        // 群成员信息变更 - 转发到 AppEventBus
        AppEventBus.post(AppEvent.GroupMemberInfoChanged(info))
    }
}
