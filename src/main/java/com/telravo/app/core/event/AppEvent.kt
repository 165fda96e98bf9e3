/*
 * Defines the closed set of app-wide events, declared as one sealed class so that a `when` over
 * `AppEvent` can be checked for exhaustiveness. Payload-free signals are singleton objects, so
 * every emission of one is the same instance, while events with data are data classes that compare
 * by value: two events with identical fields are equal. Message events keep their payload as an
 * unparsed JSON string and leave decoding to the receiver. Contact and group events instead carry
 * OpenIM info objects, and RTC events carry room and caller fields with empty or zero defaults.
 */
package com.telravo.app.core.event

import com.telravo.app.core.push.PushMessage
import com.telravo.app.openim.OpenIMBlackInfo
import com.telravo.app.openim.OpenIMConversationInfo
import com.telravo.app.openim.OpenIMFriendApplicationInfo
import com.telravo.app.openim.OpenIMFriendInfo
import com.telravo.app.openim.OpenIMGroupApplicationInfo
import com.telravo.app.openim.OpenIMGroupInfo
import com.telravo.app.openim.OpenIMGroupMembersInfo
import com.telravo.app.openim.OpenIMUserInfo
import com.telravo.app.openim.OpenIMUserStatusInfo

/**
 * 应用内事件
 */
sealed class AppEvent {

    // ==================== 认证相关 ====================

    /** 被踢下线 */
    object KickedOffline : AppEvent()

    /** Token 过期 */
    object TokenExpired : AppEvent()

    /** 账号已被封禁 */
    object AccountBanned : AppEvent()

    // ==================== 连接相关 ====================

    /** 连接成功 */
    object Connected : AppEvent()

    /** 正在连接 */
    object Connecting : AppEvent()

    /** 连接失败 */
    data class ConnectFailed(val code: Long, val error: String) : AppEvent()

    /** 请求退出确认 */
    object RequestExitConfirm : AppEvent()

    /** 同步开始 */
    object SyncStart : AppEvent()

    /** 同步完成 */
    object SyncFinish : AppEvent()

    /** 同步失败 */
    object SyncFailed : AppEvent()

    // ==================== 消息相关 ====================

    /** 新消息到达 */
    data class NewMessage(val rawJson: String) : AppEvent()

    /**
     * Read receipt for the C2C case, kept as raw JSON like the other message events, so each
     * receiver must parse the fields it needs.
     */
    data class C2CReadReceipt(val rawJson: String) : AppEvent()

    /**
     * Group counterpart of the receipt above, also carried as the unparsed JSON string.
     */
    data class GroupReadReceipt(val rawJson: String) : AppEvent()

    /** 消息被撤回 */
    data class MessageRevoked(val rawJson: String) : AppEvent()

    /** 消息被删除 */
    data class MessageDeleted(val rawJson: String) : AppEvent()

    /** 消息扩展新增 */
    data class MessageExtensionsAdded(val msgID: String, val rawJson: String) : AppEvent()

    /** 消息扩展更新 */
    data class MessageExtensionsChanged(val msgID: String, val rawJson: String) : AppEvent()

    /** 消息扩展删除 */
    data class MessageExtensionsDeleted(val msgID: String, val rawJson: String) : AppEvent()

    /** 离线新消息 */
    data class OfflineNewMessages(val rawJson: String) : AppEvent()

    // ==================== 会话相关 ====================

    /** 会话列表变化 */
    data class ConversationChanged(val list: List<OpenIMConversationInfo>) : AppEvent()

    /** 新会话 */
    data class NewConversation(val list: List<OpenIMConversationInfo>) : AppEvent()

    /** 会话被删除 */
    data class ConversationDeleted(val conversationID: String) : AppEvent()

    /** 总未读数变化 */
    data class TotalUnreadChanged(val count: Int) : AppEvent()

    /** 聊天历史清空 */
    data class ChatHistoryCleared(val conversationID: String) : AppEvent()

    // ==================== 用户相关 ====================

    /** 好友信息变化 */
    data class FriendInfoChanged(val info: OpenIMFriendInfo) : AppEvent()

    /** 好友新增 */
    data class FriendAdded(val info: OpenIMFriendInfo) : AppEvent()

    /** 好友删除 */
    data class FriendDeleted(val info: OpenIMFriendInfo) : AppEvent()

    /** 好友资料已刷新 */
    data class FriendProfileRefreshed(val userId: String) : AppEvent()

    /** 黑名单新增 */
    data class BlackAdded(val info: OpenIMBlackInfo) : AppEvent()

    /** 黑名单删除 */
    data class BlackDeleted(val info: OpenIMBlackInfo) : AppEvent()

    /** 好友申请新增 */
    data class FriendApplicationAdded(val info: OpenIMFriendApplicationInfo) : AppEvent()

    /** 好友申请同意 */
    data class FriendApplicationAccepted(val info: OpenIMFriendApplicationInfo) : AppEvent()

    /** 好友申请拒绝 */
    data class FriendApplicationRejected(val info: OpenIMFriendApplicationInfo) : AppEvent()

    /** 好友申请被删除 */
    data class FriendApplicationDeleted(val info: OpenIMFriendApplicationInfo) : AppEvent()

    /**
     * Carries the full OpenIMGroupInfo of a joined group that was added, so receivers can update
     * lists without another lookup.
     */
    data class JoinedGroupAdded(val info: OpenIMGroupInfo) : AppEvent()

    /**
     * Same payload type as the added case, so a receiver can match the removed group against
     * cached entries by its info.
     */
    data class JoinedGroupDeleted(val info: OpenIMGroupInfo) : AppEvent()

    /**
     * Carries the whole updated group info rather than a diff, so receivers replace their copy.
     */
    data class GroupInfoChanged(val info: OpenIMGroupInfo) : AppEvent()

    /**
     * Member events carry one OpenIMGroupMembersInfo each, so adding several members produces
     * several events.
     */
    data class GroupMemberAdded(val info: OpenIMGroupMembersInfo) : AppEvent()

    /**
     * Carries the removed member's info, the same type used when a member is added.
     */
    data class GroupMemberDeleted(val info: OpenIMGroupMembersInfo) : AppEvent()

    /**
     * Holds the member's updated info as one object instead of a list of changed fields.
     */
    data class GroupMemberInfoChanged(val info: OpenIMGroupMembersInfo) : AppEvent()

    /**
     * Group application events share the OpenIMGroupApplicationInfo payload, so only the subclass
     * tells added, accepted, rejected and deleted apart.
     */
    data class GroupApplicationAdded(val info: OpenIMGroupApplicationInfo) : AppEvent()

    /**
     * Same payload as the added case; the subclass marks the application as accepted.
     */
    data class GroupApplicationAccepted(val info: OpenIMGroupApplicationInfo) : AppEvent()

    /**
     * Same payload; the subclass marks the application as rejected.
     */
    data class GroupApplicationRejected(val info: OpenIMGroupApplicationInfo) : AppEvent()

    /**
     * Same payload; the subclass marks the application as deleted.
     */
    data class GroupApplicationDeleted(val info: OpenIMGroupApplicationInfo) : AppEvent()

    /**
     * Only the group id travels here, so receivers must read the synced settings themselves.
     */
    data class GroupSettingsSynced(val groupId: String) : AppEvent()

    /** 群成员 / 群信息有变化，[changeType] 区分：member_enter、member_leave、group_info_changed 等 */
    data class GroupMemberChanged(val groupID: String, val changeType: String) : AppEvent()

    /** 用户在线状态变化 */
    data class UserStatusChanged(val statusInfo: OpenIMUserStatusInfo) : AppEvent()

    /** 当前用户资料更新 */
    data class SelfInfoUpdated(val userInfo: OpenIMUserInfo) : AppEvent()

    /**
     * The hint defaults to an empty string, so the event can be raised without a message and
     * receivers should treat empty as no hint.
     */
    data class LoginRequired(val hint: String = "") : AppEvent()

    /**
     * No payload: success is signalled by type alone, while the failure case below carries a
     * message string.
     */
    object CirclePostPublished : AppEvent()

    /**
     * Carries the failure text as a plain string, unlike the success case, which has no fields.
     */
    data class CirclePostPublishFailed(val message: String) : AppEvent()

    /**
     * Identifies the shared post only by its id.
     */
    data class CirclePostShared(val postId: String) : AppEvent()

    /**
     * Unlike SelfInfoUpdated, this carries no user info, so listeners must reload the profile
     * themselves.
     */
    object ProfileUpdated : AppEvent()

    /** AI 角色内容变更 */
    object AiRoleChanged : AppEvent()

    /**
     * A bare signal with no record of which item changed; receivers need to refresh their whole
     * favorites view.
     */
    object FavoriteChanged : AppEvent()

    /**
     * Singleton signal with no timestamp or state, so repeated emissions cannot be told apart.
     */
    object AppForeground : AppEvent()

    /**
     * No old or new account is included; receivers must read the current account from elsewhere.
     */
    object AccountChanged : AppEvent()

    /**
     * Carries only the new bubble id, not the bubble's data.
     */
    data class BubbleChanged(val bubbleId: String) : AppEvent()

    /**
     * Wraps the tapped PushMessage whole, so routing decisions are made from its fields by the
     * receiver.
     */
    data class PushNotificationTapped(val message: PushMessage) : AppEvent()

    /** 关注列表变更（关注/取关） */
    data class FollowChanged(val userId: String, val isFollowing: Boolean) : AppEvent()

    /** 收到互动通知 */
    data class InteractionNotificationReceived(val type: String = "") : AppEvent()

    /**
     * 实名认证人脸验证通过事件
     */
    data class RealnameFacePassed(val orderNo: String, val amountCents: Long, val needPay: Boolean) : AppEvent()

    // ==================== RTC 相关 ====================
    /** 收到通话邀请 */
    data class RtcCallInviteReceived(
        val roomID: String,
        val inviterID: String,
        val callType: String,
        val inviterName: String,
        val inviterFaceURL: String,
        val inviteTimestamp: Long = 0
    ) : AppEvent()

    /** 收到群通话邀请（带群信息） */
    data class RtcGroupCallInviteReceived(
        val roomID: String,
        val inviterID: String,
        val callType: String,
        val inviterName: String,
        val inviterFaceURL: String,
        val groupID: String,
        val groupName: String,
        val groupFaceURL: String = "",
        val inviteTimestamp: Long = 0
    ) : AppEvent()

    /** 群通话 ACTIVE 状态变化 */
    data class RtcGroupCallActiveStateChanged(
        val groupID: String,
        val roomID: String,
        val callType: String,
        val isActive: Boolean,
        val participantCount: Int
    ) : AppEvent()

    /** 对端已接听 */
    data class RtcCallAnswered(val roomID: String, val senderID: String = "") : AppEvent()

    /** 对端已拒绝 */
    data class RtcCallRejected(val roomID: String, val senderID: String = "") : AppEvent()

    /** 对端已挂断 */
    data class RtcCallHungUp(val roomID: String, val senderID: String = "") : AppEvent()

    /** 通话被其它端接听 */
    data class RtcCallAnsweredElsewhere(
        val roomID: String,
        val answeredPlatform: String = "",
        val answeredDeviceID: String = ""
    ) : AppEvent()

    /** 通话被服务器结束 */
    data class RtcCallEndedByServer(val roomID: String, val endedBy: String = "") : AppEvent()

    /** 通话被服务器释放（2906） */
    data class RtcCallReleased(val roomID: String, val endedBy: String = "") : AppEvent()

    /** 呼叫 / 接听拿到 LiveKit 连接信息 */
    data class RtcTokenReceived(val livekitWsURL: String, val livekitToken: String) : AppEvent()

    /** 通话结束 */
    data class RtcCallEnded(val roomID: String, val reason: String = "") : AppEvent()
}
