// Stand-in for the OpenIM Android SDK (not served): its data models, plain Gson-mapped classes whose field names are the JSON names of PROTOCOL.md.
package io.openim.android.sdk.models

class InitConfig(var apiAddr: String, var wsAddr: String, var dataDir: String) {
    var logLevel: Int = 0
    var isLogStandardOutput: Boolean = false
    var logFilePath: String = ""
}

class PutArgs(var filePath: String) {
    var name: String = ""
    /** The SDK's own spelling. */
    var cuase: String = ""
}

class Message {
    var clientMsgID: String = ""
    var serverMsgID: String? = null
    var createTime: Long = 0
    var sendTime: Long = 0
    /** 1 single chat, 3 group chat, 4 notification. */
    var sessionType: Int = 0
    var sendID: String? = null
    var recvID: String? = null
    var msgFrom: Int = 100
    var contentType: Int = 0
    var senderPlatformID: Int = 0
    var senderNickname: String? = null
    var senderFaceUrl: String? = null
    var groupID: String? = null
    var seq: Long = 0
    var isRead: Boolean = false
    /** 1 sending, 2 sent, 3 failed. */
    var status: Int = 1
    var ex: String? = null
    var localEx: String? = null
    var offlinePush: OfflinePushInfo? = null
    var attachedInfoElem: AttachedInfoElem? = null
    var textElem: TextElem? = null
    var customElem: CustomElem? = null
    var notificationElem: NotificationElem? = null
    var pictureElem: PictureElem? = null
    var soundElem: SoundElem? = null
    var videoElem: VideoElem? = null
    var fileElem: FileElem? = null
    var atTextElem: AtTextElem? = null
    var faceElem: FaceElem? = null
    var mergeElem: MergeElem? = null
    var locationElem: LocationElem? = null
    var quoteElem: QuoteElem? = null
    var cardElem: CardElem? = null
}

class AttachedInfoElem { var hasReadTime: Long = 0 }
class TextElem { var content: String? = null }
class CustomElem { var data: String? = null; var extension: String? = null; var description: String? = null }
class NotificationElem { var detail: String? = null }
class PictureInfo { var uuid: String? = null; var type: String? = null; var size: Long = 0; var width: Int = 0; var height: Int = 0; var url: String? = null }
class PictureElem { var sourcePath: String? = null; var sourcePicture: PictureInfo? = null; var bigPicture: PictureInfo? = null; var snapshotPicture: PictureInfo? = null }
class SoundElem { var soundPath: String? = null; var sourceUrl: String? = null; var dataSize: Long = 0; var duration: Long = 0 }
class VideoElem {
    var videoPath: String? = null; var videoUrl: String? = null; var videoType: String? = null; var videoSize: Long = 0; var duration: Long = 0
    var snapshotPath: String? = null; var snapshotUrl: String? = null
}
class FileElem { var filePath: String? = null; var sourceUrl: String? = null; var fileName: String? = null; var fileSize: Long = 0 }
class AtUserInfo { var atUserID: String? = null; var groupNickname: String? = null }
class AtTextElem { var text: String? = null; var atUserList: List<String>? = null; var atUsersInfo: List<AtUserInfo?>? = null; var quoteMessage: Message? = null; var isAtSelf: Boolean = false }
class FaceElem { var index: Int = 0; var data: String? = null }
class MergeElem { var title: String? = null; var abstractList: List<String>? = null; var multiMessage: List<Message>? = null }
class LocationElem { var description: String? = null; var longitude: Double = 0.0; var latitude: Double = 0.0 }
class QuoteElem { var text: String? = null; var quoteMessage: Message? = null }
class CardElem { var userID: String? = null; var nickname: String? = null; var faceURL: String? = null; var ex: String? = null }
class OfflinePushInfo { var title: String? = null; var desc: String? = null; var ex: String? = null }

class KeyValue { var typeKey: String? = null; var value: String? = null; var latestUpdateTime: Long = 0 }
class C2CReadReceiptInfo { var userID: String? = null; var msgIDList: List<String>? = null; var readTime: Long = 0; var sessionType: Int = 0 }
class GroupMessageReceipt { var conversationID: String? = null; var groupMessageReadInfo: List<Any>? = null }
class RevokedInfo {
    var revokerID: String? = null; var revokerNickname: String? = null; var clientMsgID: String? = null; var revokeTime: Long = 0
    var sourceMessageSendTime: Long = 0; var sourceMessageSendID: String? = null; var sourceMessageSenderNickname: String? = null
    var sessionType: Int = 0; var seq: Long = 0
}

class SearchParams { var conversationID: String? = null; var clientMsgIDList: List<String>? = null }
class SearchResultItem {
    var conversationID: String? = null; var conversationType: Int = 0; var showName: String? = null; var faceURL: String? = null
    var messageCount: Int = 0; var messageList: List<Message>? = null
}
class SearchResult { var totalCount: Int = 0; var searchResultItems: List<SearchResultItem>? = null; var findResultItems: List<SearchResultItem>? = null }
class AdvancedMessage { var messageList: List<Message>? = null; var isEnd: Boolean = false; var lastMinSeq: Long = 0 }

class ConversationInfo {
    var conversationID: String? = null; var conversationType: Int = 0; var userID: String? = null; var groupID: String? = null
    var showName: String? = null; var faceURL: String? = null; var recvMsgOpt: Int = 0; var unreadCount: Int = 0
    var groupAtType: Int = 0; var latestMsg: String? = null; var latestMsgSendTime: Long = 0
    var draftText: String? = null; var draftTextTime: Long = 0; var isPinned: Boolean = false
    var isPrivateChat: Boolean = false; var isMsgDestruct: Boolean = false; var isNotInGroup: Boolean = false; var ex: String? = null
}

/** What setConversation changes; a null field is left as it is. */
class ConversationReq {
    var recvMsgOpt: Int? = null; var isPinned: Boolean? = null; var groupAtType: Int? = null
    var isMsgDestruct: Boolean? = null; var ex: String? = null
}

class FriendInfo {
    var ownerUserID: String? = null; var friendUserID: String? = null; var userID: String? = null; var nickname: String? = null
    var faceURL: String? = null; var remark: String? = null; var createTime: Long = 0; var addSource: Int = 0
    var operatorUserID: String? = null; var ex: String? = null; var isPinned: Boolean = false
}
class BlackInfo {
    var ownerUserID: String? = null; var blockUserID: String? = null; var nickname: String? = null; var faceURL: String? = null
    var createTime: Long = 0; var addSource: Int = 0; var operatorUserID: String? = null; var ex: String? = null
}
class FriendApplicationInfo {
    var fromUserID: String? = null; var fromNickname: String? = null; var fromFaceURL: String? = null
    var toUserID: String? = null; var toNickname: String? = null; var toFaceURL: String? = null
    var handleResult: Int = 0; var reqMsg: String? = null; var createTime: Long = 0
    var handlerUserID: String? = null; var handleMsg: String? = null; var handleTime: Long = 0; var ex: String? = null
}
class GroupInfo {
    var groupID: String? = null; var groupName: String? = null; var notification: String? = null; var introduction: String? = null
    var faceURL: String? = null; var ownerUserID: String? = null; var createTime: Long = 0; var memberCount: Int = 0
    var status: Int = 0; var creatorUserID: String? = null; var groupType: Int = 0; var needVerification: Int = 0
    var lookMemberInfo: Int = 0; var applyMemberFriend: Int = 0; var ex: String? = null
}
class GroupMembersInfo {
    var groupID: String? = null; var userID: String? = null; var nickname: String? = null; var faceURL: String? = null
    /** 100 owner, 60 admin, 20 member. */
    var roleLevel: Int = 20
    var joinTime: Long = 0; var joinSource: Int = 0; var inviterUserID: String? = null
    var muteEndTime: Long = 0; var operatorUserID: String? = null; var ex: String? = null
}
class GroupApplicationInfo {
    var groupID: String? = null; var groupName: String? = null; var groupFaceURL: String? = null
    var userID: String? = null; var nickname: String? = null; var userFaceURL: String? = null
    var reqMsg: String? = null; var reqTime: Long = 0; var handleResult: Int = 0; var handleUserID: String? = null
    var handledMsg: String? = null; var handledTime: Long = 0; var joinSource: Int = 0; var inviterUserID: String? = null; var ex: String? = null
}
class UserInfo { var userID: String? = null; var nickname: String? = null; var faceURL: String? = null; var ex: String? = null; var globalRecvMsgOpt: Int = 0 }
class UserStatusInfo { var userID: String? = null; var status: Int = 0; var platformIDs: List<Int>? = null }
