// Stand-in for the OpenIM Android SDK (not served): the callback and listener types the app's OpenIM layer implements.
package io.openim.android.sdk.listener

import io.openim.android.sdk.models.BlackInfo
import io.openim.android.sdk.models.C2CReadReceiptInfo
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.FriendInfo
import io.openim.android.sdk.models.GroupApplicationInfo
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo
import io.openim.android.sdk.models.GroupMessageReceipt
import io.openim.android.sdk.models.KeyValue
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.RevokedInfo
import io.openim.android.sdk.models.UserInfo
import io.openim.android.sdk.models.UserStatusInfo

interface OnBase<T> {
    fun onError(code: Int, error: String?)
    fun onSuccess(data: T?)
}

interface OnConnListener {
    fun onConnectFailed(code: Int, error: String?)
    fun onConnectSuccess()
    fun onConnecting()
    fun onKickedOffline()
    fun onUserTokenExpired()
    fun onUserTokenInvalid(error: String?)
}

/** Upload progress; the stand-in reports none. */
interface OnPutFileListener

interface OnMsgSendCallback {
    fun onError(code: Int, error: String?)
    fun onProgress(progress: Long)
    fun onSuccess(data: Message?)
}

interface OnAdvanceMsgListener {
    fun onRecvNewMessage(msg: Message?)
    fun onRecvC2CReadReceipt(list: List<C2CReadReceiptInfo>?)
    fun onRecvGroupMessageReadReceipt(receipt: GroupMessageReceipt?)
    fun onRecvMessageRevokedV2(info: RevokedInfo?)
    fun onRecvMessageExtensionsChanged(msgID: String?, list: List<KeyValue>?)
    fun onRecvMessageExtensionsDeleted(msgID: String?, list: List<String>?)
    fun onRecvMessageExtensionsAdded(msgID: String?, list: List<KeyValue>?)
    fun onMsgDeleted(msg: Message?)
    fun onRecvOfflineNewMessage(msgList: List<Message>?)
}

/** The bridge object the core library registers; it only carries the listener. */
class _AdvanceMsgListener(val listener: OnAdvanceMsgListener)

interface OnConversationListener {
    fun onConversationChanged(list: List<ConversationInfo>?)
    fun onNewConversation(list: List<ConversationInfo>?)
    fun onTotalUnreadMessageCountChanged(count: Int)
    fun onSyncServerStart()
    fun onSyncServerFinish()
    fun onSyncServerFailed()
}

interface OnFriendshipListener {
    fun onFriendAdded(info: FriendInfo?)
    fun onFriendDeleted(info: FriendInfo?)
    fun onFriendInfoChanged(info: FriendInfo?)
    fun onFriendApplicationAdded(info: FriendApplicationInfo?)
    fun onFriendApplicationDeleted(info: FriendApplicationInfo?)
    fun onFriendApplicationAccepted(info: FriendApplicationInfo?)
    fun onFriendApplicationRejected(info: FriendApplicationInfo?)
    fun onBlackAdded(info: BlackInfo?)
    fun onBlackDeleted(info: BlackInfo?)
}

interface OnGroupListener {
    fun onJoinedGroupAdded(info: GroupInfo?)
    fun onJoinedGroupDeleted(info: GroupInfo?)
    fun onGroupInfoChanged(info: GroupInfo?)
    fun onGroupMemberAdded(info: GroupMembersInfo?)
    fun onGroupMemberDeleted(info: GroupMembersInfo?)
    fun onGroupMemberInfoChanged(info: GroupMembersInfo?)
    fun onGroupApplicationAdded(info: GroupApplicationInfo?)
    fun onGroupApplicationDeleted(info: GroupApplicationInfo?)
    fun onGroupApplicationAccepted(info: GroupApplicationInfo?)
    fun onGroupApplicationRejected(info: GroupApplicationInfo?)
}

interface OnUserListener {
    fun onSelfInfoUpdated(info: UserInfo?)
    fun onUserStatusChanged(info: UserStatusInfo?)
}
