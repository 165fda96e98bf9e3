// Stand-in for the OpenIM Android SDK (not served): message building, sending, history, search, revoke and delete against the stand-in server (stubs/openim/PROTOCOL.md).
package io.openim.android.sdk.manager

import android.graphics.BitmapFactory
import io.openim.android.sdk.ImCore
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.models.AdvancedMessage
import io.openim.android.sdk.models.AtTextElem
import io.openim.android.sdk.models.AtUserInfo
import io.openim.android.sdk.models.C2CReadReceiptInfo
import io.openim.android.sdk.models.CardElem
import io.openim.android.sdk.models.CustomElem
import io.openim.android.sdk.models.FaceElem
import io.openim.android.sdk.models.FileElem
import io.openim.android.sdk.models.LocationElem
import io.openim.android.sdk.models.MergeElem
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.OfflinePushInfo
import io.openim.android.sdk.models.PictureElem
import io.openim.android.sdk.models.PictureInfo
import io.openim.android.sdk.models.QuoteElem
import io.openim.android.sdk.models.RevokedInfo
import io.openim.android.sdk.models.SearchParams
import io.openim.android.sdk.models.SearchResult
import io.openim.android.sdk.models.SoundElem
import io.openim.android.sdk.models.TextElem
import io.openim.android.sdk.models.VideoElem
import java.io.File
import java.util.UUID

class MessageManager {

    private fun newMessage(contentType: Int, fill: Message.() -> Unit): Message = Message().apply {
        clientMsgID = UUID.randomUUID().toString().replace("-", "")
        createTime = System.currentTimeMillis()
        sendID = ImCore.userID
        this.contentType = contentType
        fill()
    }

    fun createTextMessage(text: String): Message = newMessage(101) { textElem = TextElem().apply { content = text } }

    fun createTextAtMessage(text: String, atUserList: List<String>, atUsersInfo: List<AtUserInfo?>, quote: Message?): Message =
        newMessage(106) {
            atTextElem = AtTextElem().apply {
                this.text = text; this.atUserList = atUserList; this.atUsersInfo = atUsersInfo; quoteMessage = quote
            }
        }

    fun createImageMessageFromFullPath(path: String): Message = newMessage(102) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val info = { PictureInfo().apply { size = File(path).length(); width = bounds.outWidth; height = bounds.outHeight } }
        pictureElem = PictureElem().apply { sourcePath = path; sourcePicture = info(); bigPicture = info(); snapshotPicture = info() }
    }

    fun createImageMessageByURL(sourcePath: String, source: PictureInfo, big: PictureInfo, snapshot: PictureInfo): Message =
        newMessage(102) {
            pictureElem = PictureElem().apply { this.sourcePath = sourcePath; sourcePicture = source; bigPicture = big; snapshotPicture = snapshot }
        }

    fun createSoundMessageFromFullPath(path: String, duration: Long): Message = newMessage(103) {
        soundElem = SoundElem().apply { soundPath = path; dataSize = File(path).length(); this.duration = duration }
    }

    fun createSoundMessageByURL(elem: SoundElem): Message = newMessage(103) { soundElem = elem }

    fun createVideoMessageFromFullPath(path: String, videoType: String, duration: Long, snapshotPath: String): Message =
        newMessage(104) {
            videoElem = VideoElem().apply {
                videoPath = path; this.videoType = videoType; videoSize = File(path).length(); this.duration = duration
                this.snapshotPath = snapshotPath
            }
        }

    fun createVideoMessageByURL(elem: VideoElem): Message = newMessage(104) { videoElem = elem }

    fun createFileMessageFromFullPath(path: String, fileName: String): Message = newMessage(105) {
        fileElem = FileElem().apply { filePath = path; this.fileName = fileName; fileSize = File(path).length() }
    }

    fun createFileMessageByURL(elem: FileElem): Message = newMessage(105) { fileElem = elem }

    fun createMergerMessage(messages: List<Message>, title: String, summaryList: List<String>): Message = newMessage(107) {
        mergeElem = MergeElem().apply { this.title = title; abstractList = summaryList; multiMessage = messages }
    }

    /** A copy of the message with a new ID, sent by the current user. */
    fun createForwardMessage(source: Message): Message {
        val copy = ImCore.gson.fromJson(ImCore.gson.toJson(source), Message::class.java)
        return newMessage(source.contentType) {
            textElem = copy.textElem; customElem = copy.customElem; pictureElem = copy.pictureElem; soundElem = copy.soundElem
            videoElem = copy.videoElem; fileElem = copy.fileElem; atTextElem = copy.atTextElem; faceElem = copy.faceElem
            mergeElem = copy.mergeElem; locationElem = copy.locationElem; quoteElem = copy.quoteElem; cardElem = copy.cardElem
            ex = copy.ex
        }
    }

    fun createLocationMessage(latitude: Double, longitude: Double, description: String): Message = newMessage(109) {
        locationElem = LocationElem().apply { this.latitude = latitude; this.longitude = longitude; this.description = description }
    }

    fun createQuoteMessage(text: String, quote: Message): Message = newMessage(114) {
        quoteElem = QuoteElem().apply { this.text = text; quoteMessage = quote }
    }

    fun createCardMessage(card: CardElem): Message = newMessage(108) { cardElem = card }

    fun createCustomMessage(data: String, extension: String, description: String): Message = newMessage(110) {
        customElem = CustomElem().apply { this.data = data; this.extension = extension; this.description = description }
    }

    fun createFaceMessage(index: Int, data: String): Message = newMessage(115) {
        faceElem = FaceElem().apply { this.index = index; this.data = data }
    }

    fun sendMessage(callback: OnMsgSendCallback, msg: Message, recvID: String, groupID: String, push: OfflinePushInfo) =
        send(callback, msg, recvID, groupID, push, upload = true)

    /** Sends as it stands: media URLs must already be set. */
    fun sendMessageNotOss(callback: OnMsgSendCallback, msg: Message, recvID: String, groupID: String, push: OfflinePushInfo) =
        send(callback, msg, recvID, groupID, push, upload = false)

    private fun send(callback: OnMsgSendCallback, msg: Message, recvID: String, groupID: String, push: OfflinePushInfo, upload: Boolean) {
        // The callback gets a single onProgress(100), only after the server accepts the message.
        // The OpenIM SDK reports progress step by step while media uploads.
        ImCore.worker.execute {
            runCatching {
                if (upload) uploadFiles(msg)
                msg.offlinePush = push
                ImCore.decode<Message>(ImCore.post("/im/msg/send", mapOf("message" to msg, "recvID" to recvID, "groupID" to groupID)))
            }.onSuccess {
                callback.onProgress(100)
                callback.onSuccess(it)
            }.onFailure {
                msg.status = 3
                callback.onError(ImCore.errCode(it), it.message)
            }
        }
    }

    /** Puts each local file of the message on the server and writes its URL into the element. */
    private fun uploadFiles(msg: Message) {
        fun up(path: String?, url: String?): String? =
            if (url.isNullOrEmpty() && !path.isNullOrEmpty()) ImCore.upload(path, File(path).name) else url
        msg.pictureElem?.let { p ->
            val url = up(p.sourcePath, p.sourcePicture?.url)
            listOfNotNull(p.sourcePicture, p.bigPicture, p.snapshotPicture).forEach { if (it.url.isNullOrEmpty()) it.url = url }
        }
        msg.soundElem?.let { it.sourceUrl = up(it.soundPath, it.sourceUrl) }
        msg.videoElem?.let {
            it.videoUrl = up(it.videoPath, it.videoUrl)
            it.snapshotUrl = up(it.snapshotPath, it.snapshotUrl)
        }
        msg.fileElem?.let { it.sourceUrl = up(it.filePath, it.sourceUrl) }
    }

    fun revokeMessageV2(callback: OnBase<String>, conversationID: String, clientMsgID: String) =
        ImCore.call(callback, "/im/msg/revoke", mapOf("conversationID" to conversationID, "clientMsgID" to clientMsgID)) { "" }

    fun deleteMessageFromLocalAndSvr(conversationID: String, clientMsgID: String, callback: OnBase<String>) =
        ImCore.call(callback, "/im/msg/delete", mapOf("conversationID" to conversationID, "clientMsgID" to clientMsgID)) { "" }

    /**
     * In this stub, this makes the same server delete request as deleteMessageFromLocalAndSvr. The
     * OpenIM SDK's deleteMessageFromLocalStorage removes the message from local storage only.
     */
    fun deleteMessageFromLocalStorage(conversationID: String, clientMsgID: String, callback: OnBase<String>) =
        deleteMessageFromLocalAndSvr(conversationID, clientMsgID, callback)

    fun deleteAllMsgFromLocal(callback: OnBase<String>) = ImCore.call(callback, "/im/msg/deleteAll", null) { "" }

    /**
     * This makes the same request as deleteAllMsgFromLocal, so the stub does not distinguish the
     * two. The OpenIM SDK clears only local storage in one and local storage plus the server in
     * the other.
     */
    fun deleteAllMsgFromLocalAndSvr(callback: OnBase<String>) = deleteAllMsgFromLocal(callback)

    /**
     * keywordListMatchType, searchTimePosition and searchTimePeriod are never sent. The stub
     * therefore neither applies the keyword match type nor limits the search to a time window, as
     * the OpenIM SDK does.
     */
    fun searchLocalMessages(
        callback: OnBase<SearchResult>, conversationID: String, keywordList: List<String>, keywordListMatchType: Int,
        senderUserIDList: List<String>, messageTypeList: List<Int>, searchTimePosition: Long, searchTimePeriod: Long,
        pageIndex: Int, count: Int,
    ) = ImCore.call(
        callback, "/im/msg/search",
        mapOf(
            "conversationID" to conversationID, "keywordList" to keywordList, "senderUserIDList" to senderUserIDList,
            "messageTypeList" to messageTypeList, "pageIndex" to pageIndex, "count" to count,
        ),
    ) { ImCore.decode<SearchResult>(it) }

    fun findMessageList(callback: OnBase<SearchResult>, params: List<SearchParams>) =
        ImCore.call(callback, "/im/msg/find", mapOf("searchParams" to params)) { ImCore.decode<SearchResult>(it) }

    fun getAdvancedHistoryMessageList(callback: OnBase<AdvancedMessage>, conversationID: String, start: Message?, count: Int, viewType: Int) =
        history(callback, conversationID, start, count, false)

    fun getAdvancedHistoryMessageListReverse(callback: OnBase<AdvancedMessage>, conversationID: String, start: Message?, count: Int, viewType: Int) =
        history(callback, conversationID, start, count, true)

    private fun history(callback: OnBase<AdvancedMessage>, conversationID: String, start: Message?, count: Int, reverse: Boolean) =
        ImCore.call(
            callback, "/im/msg/history",
            mapOf("conversationID" to conversationID, "startClientMsgID" to (start?.clientMsgID ?: ""), "count" to count, "reverse" to reverse),
        ) { ImCore.decode<AdvancedMessage>(it) }

    fun insertSingleMessageToLocalStorage(callback: OnBase<String>, msg: Message, recvID: String, sendID: String) =
        insert(callback, msg, recvID, "", sendID)

    fun insertGroupMessageToLocalStorage(callback: OnBase<String>, msg: Message, groupID: String, sendID: String) =
        insert(callback, msg, "", groupID, sendID)

    private fun insert(callback: OnBase<String>, msg: Message, recvID: String, groupID: String, sendID: String) =
        ImCore.call(callback, "/im/msg/insert", mapOf("message" to msg, "recvID" to recvID, "groupID" to groupID, "sendID" to sendID)) {
            if (it?.isJsonPrimitive == true) it.asString else it?.toString()
        }

    fun setMessageLocalEx(callback: OnBase<String>, conversationID: String, clientMsgID: String, localEx: String) =
        ImCore.call(callback, "/im/msg/setLocalEx", mapOf("conversationID" to conversationID, "clientMsgID" to clientMsgID, "localEx" to localEx)) { "" }

    companion object {
        /** Sets atTextElem.isAtSelf when the current user is among those mentioned. */
        private fun Message.markAtSelf() = apply { atTextElem?.let { it.isAtSelf = it.atUserList?.contains(ImCore.userID) == true } }

        /** Routes the server's message events to the listener; null stops them. */
        fun register(listener: OnAdvanceMsgListener?) {
            if (listener == null) {
                listOf("newMessage", "revoked", "msgDeleted", "c2cReadReceipt").forEach { ImCore.handlers.remove(it) }
                return
            }
            ImCore.handlers["newMessage"] = { listener.onRecvNewMessage(ImCore.decode<Message>(it)?.markAtSelf()) }
            ImCore.handlers["revoked"] = { listener.onRecvMessageRevokedV2(ImCore.decode<RevokedInfo>(it)) }
            ImCore.handlers["msgDeleted"] = { listener.onMsgDeleted(ImCore.decode<Message>(it)) }
            ImCore.handlers["c2cReadReceipt"] = { listener.onRecvC2CReadReceipt(ImCore.decode<List<C2CReadReceiptInfo>>(it)) }
        }
    }
}
