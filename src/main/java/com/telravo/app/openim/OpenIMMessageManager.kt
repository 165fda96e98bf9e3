/*
 * Wraps the OpenIM SDK message manager so that callers deal only in string IDs and JSON text,
 * never in SDK message objects. The create methods build an SDK Message, keep it in an in-memory
 * cache keyed by clientMsgID and return that ID. Send, insert, quote, forward, merge and history
 * calls later look the object up by that ID, so a message must be created (or received) before it
 * can be sent or referenced. Results and listener events pass through toOpenIM, which turns each
 * Message into OpenIMMessageInfo for kotlinx Json encoding, while receipts, revoke data and
 * reaction lists are written out with Gson. setMessageListener must run before any
 * incoming-message events reach the caller.
 */
package com.telravo.app.openim

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger

import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.enums.ViewType
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.listener._AdvanceMsgListener
import io.openim.android.sdk.models.AdvancedMessage
import io.openim.android.sdk.models.C2CReadReceiptInfo
import io.openim.android.sdk.models.CardElem
import io.openim.android.sdk.models.FileElem
import io.openim.android.sdk.models.GroupMessageReceipt
import io.openim.android.sdk.models.KeyValue
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.OfflinePushInfo
import io.openim.android.sdk.models.PictureInfo
import io.openim.android.sdk.models.RevokedInfo
import io.openim.android.sdk.models.SearchParams
import io.openim.android.sdk.models.SearchResult
import io.openim.android.sdk.models.SoundElem
import io.openim.android.sdk.models.VideoElem

import java.util.concurrent.ConcurrentHashMap

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import open_im_sdk.Open_im_sdk

/**
 * OpenIM 消息管理器
 *
 * 封装 OpenIMClient.getInstance().messageManager 的消息方法
 * 管理 Message 缓存
 */
object OpenIMMessageManager {

    /**
     * Keyed by clientMsgID. Every create method, incoming new and offline messages, successful
     * sends, history pages and history-anchor lookups all add to it. Quote, @-mention, forward,
     * merge, history anchoring and setMessageEx read from it. The two send methods and the two
     * insert methods take their entry out, and only clearMessageCache empties it wholesale.
     */
    private val messageCache = ConcurrentHashMap<String, Message>()
    /**
     * Holds the bridge built by the most recent setMessageListener call; a later call builds and
     * registers a new bridge in its place.
     */
    private var advancedMsgListenerBridge: _AdvanceMsgListener? = null

    /**
     * encodeDefaults makes each OpenIMMessageInfo property appear in the output JSON even when it
     * equals its default value. ignoreUnknownKeys only has an effect when decoding into classes,
     * which this object does not do.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

    /**
     * Used for SDK model classes, whose fields Gson reads by reflection; kotlinx Json is used only
     * for OpenIMMessageInfo and the JSON trees built here.
     */
    private val gson = Gson()

    /**
     * The count is read just before the clear, so writes from other threads in between can make it
     * differ. After the clear, IDs returned by earlier create calls no longer resolve: sends and
     * inserts then report "Message not found", and quote or forward throw.
     */
    fun clearMessageCache() {
        val count = messageCache.size
        messageCache.clear()
        if (AppConfig.App.debug) {
            println("🟢 [OpenIMMessageManager] clearMessageCache cleared=$count")
        }
    }

    /**
     * 将 SDK 的 Message 模型转换为 OpenIMMessageInfo。
     * 各元素经 Gson 序列化后转为 JsonElement，转换失败时为 null。
     */
    internal fun Message.toOpenIM(): OpenIMMessageInfo {
        // Null strings become "", a missing attachedInfoElem gives hasReadTime 0, and seq is
        // widened to Long. Text, custom and notification elements map to typed wrappers. Every
        // other element kind is written by Gson and re-parsed by kotlinx into a JsonElement, so
        // its keys follow the SDK field names. A failure there nulls only that one element and
        // does not fail the whole conversion.
        return OpenIMMessageInfo(
            clientMsgID = clientMsgID ?: "",
            serverMsgID = serverMsgID ?: "",
            createTime = createTime,
            sendTime = sendTime,
            sessionType = sessionType,
            sendID = sendID ?: "",
            recvID = recvID ?: "",
            msgFrom = msgFrom,
            contentType = contentType,
            senderNickname = senderNickname ?: "",
            senderFaceUrl = senderFaceUrl ?: "",
            groupID = groupID ?: "",
            seq = seq.toLong(),
            isRead = isRead,
            hasReadTime = attachedInfoElem?.hasReadTime ?: 0L,
            status = status,
            exJson = ex?.toString() ?: "",
            textElem = textElem?.let { OpenIMTextElem(it.content ?: "") },
            customElem =
                customElem?.let {
                    // Arguments are positional, in the order data, extension, description;
                    // swapping them would silently mislabel fields.
                    OpenIMCustomElem(
                        it.data ?: "",
                        it.extension ?: "",
                        it.description ?: "",
                    )
                },
            notificationElem = notificationElem?.let { OpenIMNotificationElem(it.detail ?: "") },
            pictureElem = pictureElem?.let { runCatching { json.parseToJsonElement(gson.toJson(it)) }.getOrNull() },
            soundElem = soundElem?.let { runCatching { json.parseToJsonElement(gson.toJson(it)) }.getOrNull() },
            videoElem = videoElem?.let { runCatching { json.parseToJsonElement(gson.toJson(it)) }.getOrNull() },
            fileElem = fileElem?.let { runCatching { json.parseToJsonElement(gson.toJson(it)) }.getOrNull() },
            atTextElem = atTextElem?.let { runCatching { json.parseToJsonElement(gson.toJson(it)) }.getOrNull() },
            faceElem = faceElem?.let { runCatching { json.parseToJsonElement(gson.toJson(it)) }.getOrNull() },
            mergeElem = mergeElem?.let { runCatching { json.parseToJsonElement(gson.toJson(it)) }.getOrNull() },
            locationElem = locationElem?.let { runCatching { json.parseToJsonElement(gson.toJson(it)) }.getOrNull() },
        )
    }

    /**
     * Produces a single JSON object string; the single-message listener callbacks and the send
     * success path both hand this string on.
     */
    internal fun Message.toOpenIMJson(): String {
        val info = this.toOpenIM()
        return json.encodeToString(OpenIMMessageInfo.serializer(), info)
    }

    /** 按“单条 Message JSON”递归抽取并去重 */
    private fun parseBatchMessages(raw: String): List<Message> {
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val root = JsonParser.parseString(raw)
            val out = mutableListOf<Message>()
            collectMessages(root, out)
            out.distinctBy {
                when {
                    !it.clientMsgID.isNullOrBlank() -> "c:${it.clientMsgID}"
                    !it.serverMsgID.isNullOrBlank() -> "s:${it.serverMsgID}"
                    else -> "${it.sendID}_${it.recvID}_${it.sendTime}"
                }
            }
        }.getOrElse { e ->
            Log.e("OpenIMMsg", "parseBatchMessages failed raw=${raw.take(300)}", e)
            emptyList()
        }
    }

    private fun collectMessages(element: JsonElement?, out: MutableList<Message>) {
        if (element == null || element.isJsonNull) return
        if (element.isJsonArray) {
            element.asJsonArray.forEach { collectMessages(it, out) }
            return
        }
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            if (looksLikeMessage(obj)) {
                runCatching { gson.fromJson(obj, Message::class.java) }
                    .onSuccess { out.add(it) }
                    .onFailure { Log.e("OpenIMMsg", "collectMessages parse one failed", it) }
            }
            obj.entrySet().forEach { collectMessages(it.value, out) }
        }
    }

    private fun looksLikeMessage(obj: JsonObject): Boolean {
        return obj.has("clientMsgID") && (obj.has("sendID") || obj.has("recvID") || obj.has("groupID"))
    }


    /**
     * Writes the same line both to the Android log at error level and to AppLogger under the tag
     * OpenIMAndroidHit. It traces listener registration and each incoming batch or message.
     */
    internal fun logAndroidLayerHit(source: String, detail: String) {
        val line = "ANDROID_MSG_HIT source=$source $detail"
        Log.e("OpenIMAndroidHit", line)
        AppLogger.e("OpenIMAndroidHit", line)
    }

    /**
     * 设置高级消息监听
     */
    fun setMessageListener(listener: OpenIMMessageListener) {
        logAndroidLayerHit("register", "setMessageListener invoked")
        // Every callback in the bridge turns SDK objects into strings before calling
        // OpenIMMessageListener, so the listener never sees SDK types.
        advancedMsgListenerBridge =
            _AdvanceMsgListener(
                object : OnAdvanceMsgListener {
                    override fun onRecvNewMessage(msg: Message?) {
                        // A null message is logged and dropped; the caller's listener is not
                        // invoked at all.
                        if (msg == null) {
                            logAndroidLayerHit("advanced_single", "msg=null")
                            return
                        }
                        // Caching before forwarding lets the caller quote, forward or merge a
                        // just-received message by its clientMsgID straight away.
                        messageCache[msg.clientMsgID] = msg
                        logAndroidLayerHit(
                            "advanced_single",
                            "sessionType=${msg.sessionType} sendID=${msg.sendID} recvID=${msg.recvID} groupID=${msg.groupID} clientMsgID=${msg.clientMsgID} seq=${msg.seq}",
                        )
                        listener.onRecvNewMessage(msg.toOpenIMJson())
                    }

                    override fun onRecvC2CReadReceipt(data: List<C2CReadReceiptInfo>?) {
                        // A null list is serialized as an empty list, so the listener always
                        // receives a JSON array, at minimum "[]".
                        listener.onRecvC2CReadReceipt(gson.toJson(data ?: emptyList<C2CReadReceiptInfo>()))
                    }

                    override fun onRecvGroupMessageReadReceipt(data: GroupMessageReceipt?) {
                        // The single receipt is wrapped in a one-element list, so the listener
                        // receives a JSON array here too; null gives "[]".
                        listener.onRecvGroupMessageReadReceipt(gson.toJson(data?.let { listOf(it) } ?: emptyList<GroupMessageReceipt>()))
                    }

                    override fun onRecvMessageRevokedV2(data: RevokedInfo?) {
                        // Unlike the other callbacks, a null payload here gives an empty string,
                        // not "[]" or "null", so the listener must check for "".
                        listener.onRecvMessageRevokedV2(data?.let { gson.toJson(it) } ?: "")
                    }

                    override fun onRecvMessageExtensionsChanged(msgID: String?, reactionExtensionList: List<KeyValue>?) {
                        // The list is rendered as a JSON array by Gson. A null list gives the
                        // literal "[]".
                        listener.onRecvMessageExtensionsChanged(msgID ?: "", reactionExtensionList?.let { gson.toJson(it) } ?: "[]")
                    }

                    override fun onRecvMessageExtensionsDeleted(msgID: String?, reactionExtensionKeyList: List<String>?) {
                        // The deleted keys arrive as a JSON array of strings, for example
                        // ["like","star"]; null gives "[]".
                        listener.onRecvMessageExtensionsDeleted(msgID ?: "", reactionExtensionKeyList?.let { gson.toJson(it) } ?: "[]")
                    }

                    override fun onRecvMessageExtensionsAdded(msgID: String?, reactionExtensionList: List<KeyValue>?) {
                        listener.onRecvMessageExtensionsAdded(msgID ?: "", reactionExtensionList?.let { gson.toJson(it) } ?: "[]")
                    }

                    override fun onMsgDeleted(msg: Message?) {
                        // A null message means the listener is not called. The deleted message is
                        // not removed from the cache here.
                        msg?.let { listener.onMsgDeleted(it.toOpenIMJson()) }
                    }

                    override fun onRecvOfflineNewMessage(msgList: List<Message>?) {
                        logAndroidLayerHit("advanced_offline", "size=${msgList?.size ?: 0}")
                        // Each offline message is cached before conversion, so the whole batch can
                        // be quoted or forwarded by ID afterwards.
                        msgList?.forEach { messageCache[it.clientMsgID] = it }
                        val infos = msgList?.map { it.toOpenIM() } ?: emptyList()
                        // The whole batch is delivered in one call as a JSON array of
                        // OpenIMMessageInfo; a null list still produces "[]".
                        listener.onRecvOfflineNewMessages(json.encodeToString(ListSerializer(OpenIMMessageInfo.serializer()), infos))
                    }
                },
            )
        // Registration goes through Open_im_sdk directly, using the bridge kept in the field.
        Open_im_sdk.setAdvancedMsgListener(advancedMsgListenerBridge)
    }

    // ==================== 创建消息（Message 缓存在 Android 侧）====================

    /**
     * 创建文本消息
     * @return 消息的 clientMsgID，用于 sendMessage
     */
    fun createTextMessage(text: String): String {
        // Shows the pattern every create method follows: the SDK builds the message, it is cached
        // under its clientMsgID, and only that ID is returned for a later sendMessage or insert
        // call.
        val msg = OpenIMClient.getInstance().messageManager.createTextMessage(text)
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建@消息
     */
    fun createTextAtMessage(
        text: String,
        atUserIDList: List<String>,
        quoteMsgID: String
    ): String {
        // An empty quoteMsgID gives no quote. A non-empty ID that is not cached also gives null,
        // so the message is then created without a quote and no error is raised.
        val quoteMsg = quoteMsgID.takeIf { it.length > 0 }?.let { messageCache[it] }
        val msg = OpenIMClient.getInstance().messageManager.createTextAtMessage(
            text, atUserIDList, emptyList(), quoteMsg
        )
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建图片消息（本地路径）
     */
    fun createImageMessageFromFullPath(fullPath: String): String {
        val msg = OpenIMClient.getInstance().messageManager.createImageMessageFromFullPath(fullPath)
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建图片消息（网络 URL）
     */
    fun createImageMessageByURL(
        sourceUrl: String,
        largeUrl: String,
        snapshotUrl: String
    ): String {
        // Each PictureInfo carries only its URL; sizes and types stay at whatever PictureInfo
        // defaults to.
        val sourcePicture = PictureInfo().apply { url = sourceUrl }
        val bigPicture = PictureInfo().apply { url = largeUrl }
        val snapshotPicture = PictureInfo().apply { url = snapshotUrl }
        
        // sourceUrl is passed both as the first argument and inside sourcePicture.
        val msg = OpenIMClient.getInstance().messageManager.createImageMessageByURL(
            sourceUrl, sourcePicture, bigPicture, snapshotPicture
        )
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建语音消息（本地路径）
     * 创建失败时返回空字符串
     */
    fun createSoundMessageFromFullPath(
        fullPath: String,
        duration: Long
    ): String {
        // Any exception from the SDK is caught and "" is returned instead of an ID, so the caller
        // must treat "" as failure. Passing "" on to sendMessage ends in its "Message not found"
        // error. Only the two sound creators catch exceptions this way; the other create methods
        // let them propagate.
        val msg = runCatching {
            OpenIMClient.getInstance().messageManager.createSoundMessageFromFullPath(fullPath, duration)
        }.getOrElse { return "" }
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建语音消息（网络 URL）
     */
    fun createSoundMessageByURL(
        sourceUrl: String,
        duration: Long
    ): String {
        // Only sourceUrl and duration are set on the element; the other SoundElem fields keep
        // their defaults.
        val soundElem = SoundElem().apply {
            this.sourceUrl = sourceUrl
            this.duration = duration
        }
        // The return inside getOrElse leaves the whole function with "", so nothing is cached on
        // failure.
        val msg = runCatching {
            OpenIMClient.getInstance().messageManager.createSoundMessageByURL(soundElem)
        }.getOrElse { return "" }
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建视频消息（本地路径）
     */
    fun createVideoMessageFromFullPath(
        fullPath: String,
        videoType: Int,
        duration: Long,
        snapshotPath: String
    ): String {
        // videoType is converted to its decimal string, for example 1 becomes "1", because the SDK
        // takes it as a String.
        val msg = OpenIMClient.getInstance().messageManager.createVideoMessageFromFullPath(
            fullPath, videoType.toString(), duration, snapshotPath
        )
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建视频消息（网络 URL）
     */
    fun createVideoMessageByURL(
        sourceUrl: String,
        videoType: Int,
        duration: Long,
        snapshotUrl: String
    ): String {
        // The caller's sourceUrl goes into the element's videoUrl field, and videoType is
        // converted to a string as in the local-path variant.
        val videoElem = VideoElem().apply {
            this.videoUrl = sourceUrl
            this.videoType = videoType.toString()
            this.duration = duration
            this.snapshotUrl = snapshotUrl
        }
        val msg = OpenIMClient.getInstance().messageManager.createVideoMessageByURL(videoElem)
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建文件消息（本地路径）
     */
    fun createFileMessageFromFullPath(
        fullPath: String,
        fileName: String
    ): String {
        val msg = OpenIMClient.getInstance().messageManager.createFileMessageFromFullPath(fullPath, fileName)
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建文件消息（网络 URL）
     */
    fun createFileMessageByURL(
        sourceUrl: String,
        fileName: String,
        fileSize: Long
    ): String {
        // Only the URL, name and size are set; fileSize is passed through without checks.
        val fileElem = FileElem().apply {
            this.sourceUrl = sourceUrl
            this.fileName = fileName
            this.fileSize = fileSize
        }
        val msg = OpenIMClient.getInstance().messageManager.createFileMessageByURL(fileElem)
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建合并消息
     */
    fun createMergeMessage(
        title: String,
        abstractList: List<String>,
        msgIDList: List<String>
    ): String {
        // IDs missing from the cache are dropped silently, and only an empty result throws. For
        // example, with ["a","b"] and only "a" cached, a merge of one message is built.
        // abstractList is passed unchanged, so it is not trimmed to match the dropped IDs.
        val msgList = msgIDList.mapNotNull { messageCache[it] }
        if (msgList.isEmpty()) {
            throw IllegalArgumentException("No messages found for merge")
        }
        val msg = OpenIMClient.getInstance().messageManager.createMergerMessage(
            msgList, title, abstractList
        )
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 转发消息
     */
    fun createForwardMessage(msgID: String): String {
        // A missing source throws IllegalArgumentException. The source message stays in the cache;
        // only the new forward copy is added.
        val sourceMsg = messageCache[msgID]
            ?: throw IllegalArgumentException("Message not found in cache: $msgID")
        val msg = OpenIMClient.getInstance().messageManager.createForwardMessage(sourceMsg)
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建位置消息
     */
    fun createLocationMessage(
        latitude: Double,
        longitude: Double,
        description: String
    ): String {
        // Latitude, longitude and description are passed through unchanged.
        val msg = OpenIMClient.getInstance().messageManager.createLocationMessage(
            latitude, longitude, description
        )
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建引用消息
     */
    fun createQuoteMessage(
        text: String,
        quoteMsgID: String
    ): String {
        // An uncached quote target throws. This differs from createTextAtMessage, which falls back
        // to no quote, and the quoted message is kept in the cache.
        val quoteMsg = messageCache[quoteMsgID]
            ?: throw IllegalArgumentException("Quote message not found: $quoteMsgID")
        val msg = OpenIMClient.getInstance().messageManager.createQuoteMessage(text, quoteMsg)
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建名片消息
     */
    fun createCardMessage(
        userID: String,
        nickname: String,
        faceURL: String
    ): String {
        // All three card fields are copied straight from the arguments into CardElem.
        val cardElem = CardElem().apply {
            this.userID = userID
            this.nickname = nickname
            this.faceURL = faceURL
        }
        val msg = OpenIMClient.getInstance().messageManager.createCardMessage(cardElem)
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建自定义消息
     */
    fun createCustomMessage(
        data: String,
        extension: String,
        description: String
    ): String {
        // The SDK receives the three strings in the order data, extension, description.
        val msg = OpenIMClient.getInstance().messageManager.createCustomMessage(
            data, extension, description
        )
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    /**
     * 创建表情消息
     */
    fun createFaceMessage(
        index: Int,
        data: String
    ): String {
        // index and data go to the SDK unchanged.
        val msg = OpenIMClient.getInstance().messageManager.createFaceMessage(index, data)
        messageCache[msg.clientMsgID] = msg
        return msg.clientMsgID
    }

    // ==================== 发送消息 ====================

    /**
     * 发送消息
     */
    fun sendMessage(
        clientMsgID: String,
        recvID: String,
        groupID: String,
        offlinePushTitle: String,
        offlinePushDesc: String,
        callback: OpenIMMessageSendCallback
    ) {
        // The entry is removed before sending, so it is gone from the cache even if the send later
        // fails; a retry needs a fresh create. A missing ID reports code -1 and returns without
        // calling the SDK.
        val msg = messageCache.remove(clientMsgID)
            ?: return callback.onError(-1, "Message not found: $clientMsgID")
        
        // Only the title and description of the offline push are set from the arguments.
        val offlinePushInfo = OfflinePushInfo().apply {
            this.title = offlinePushTitle
            this.desc = offlinePushDesc
        }
        
        OpenIMClient.getInstance().messageManager.sendMessage(
            object : OnMsgSendCallback {
                override fun onError(code: Int, error: String?) {
                    callback.onError(code, error ?: "Unknown error")
                }

                // Upload progress values are forwarded unchanged as the SDK reports them.
                override fun onProgress(progress: Long) {
                    callback.onProgress(progress)
                }

                override fun onSuccess(data: Message?) {
                    // The message returned by the server is cached again under its clientMsgID so
                    // it can be quoted or forwarded. A null result reaches the caller as
                    // onSuccess(null).
                    data?.let { messageCache[it.clientMsgID] = it }
                    callback.onSuccess(data?.toOpenIMJson())
                }
            },
            msg, recvID, groupID, offlinePushInfo
        )
    }

    /**
     * 发送消息（不上传 OSS）
     */
    fun sendMessageNotOss(
        clientMsgID: String,
        recvID: String,
        groupID: String,
        offlinePushTitle: String,
        offlinePushDesc: String,
        callback: OpenIMMessageSendCallback
    ) {
        // Follows the same remove-then-send rule as sendMessage: a missing ID gives -1, and a
        // failed send leaves the message out of the cache.
        val msg = messageCache.remove(clientMsgID)
            ?: return callback.onError(-1, "Message not found: $clientMsgID")
        
        val offlinePushInfo = OfflinePushInfo().apply {
            this.title = offlinePushTitle
            this.desc = offlinePushDesc
        }
        
        // The only difference from sendMessage is the SDK entry point; the callback handling is
        // identical.
        OpenIMClient.getInstance().messageManager.sendMessageNotOss(
            object : OnMsgSendCallback {
                override fun onError(code: Int, error: String?) {
                    callback.onError(code, error ?: "Unknown error")
                }

                override fun onProgress(progress: Long) {
                    callback.onProgress(progress)
                }

                override fun onSuccess(data: Message?) {
                    // As in sendMessage, the returned message replaces the removed entry under its
                    // clientMsgID.
                    data?.let { messageCache[it.clientMsgID] = it }
                    callback.onSuccess(data?.toOpenIMJson())
                }
            },
            msg, recvID, groupID, offlinePushInfo
        )
    }

    // ==================== 撤回/删除消息 ====================

    /**
     * 撤回消息（V2）
     */
    fun revokeMessage(
        conversationID: String,
        clientMsgID: String,
        callback: OpenIMLoginCallback
    ) {
        // The SDK takes the callback first here, ahead of the IDs. The adapter maps a null error
        // text to "Unknown error" and passes the success string through unchanged. The cache is
        // not touched.
        OpenIMClient.getInstance().messageManager.revokeMessageV2(
            object : OnBase<String> {
                override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
                override fun onSuccess(data: String?) = callback.onSuccess(data)
            },
            conversationID,
            clientMsgID
        )
    }

    /**
     * 删除消息（从本地和服务器）
     */
    fun deleteMessage(
        conversationID: String,
        clientMsgID: String,
        callback: OpenIMLoginCallback
    ) {
        // Here the callback comes last, after the IDs. The cached copy of the message, if any,
        // stays in the cache after deletion.
        OpenIMClient.getInstance().messageManager.deleteMessageFromLocalAndSvr(
            conversationID,
            clientMsgID,
            object : OnBase<String> {
                override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
                override fun onSuccess(data: String?) = callback.onSuccess(data)
            }
        )
    }

    /**
     * 删除消息（仅本地）
     */
    fun deleteMessageFromLocalStorage(
        conversationID: String,
        clientMsgID: String,
        callback: OpenIMLoginCallback
    ) {
        // Same argument order and error mapping as deleteMessage, but through the SDK's
        // local-storage-only call.
        OpenIMClient.getInstance().messageManager.deleteMessageFromLocalStorage(
            conversationID,
            clientMsgID,
            object : OnBase<String> {
                override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
                override fun onSuccess(data: String?) = callback.onSuccess(data)
            }
        )
    }

    /**
     * 删除所有消息（从本地）
     */
    fun deleteAllMsgFromLocal(callback: OpenIMLoginCallback) {
        // Clears stored messages through the SDK only; the in-memory cache is left as it is, and
        // clearMessageCache empties it.
        OpenIMClient.getInstance().messageManager.deleteAllMsgFromLocal(
            object : OnBase<String> {
                override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
                override fun onSuccess(data: String?) = callback.onSuccess(data)
            }
        )
    }

    /**
     * 删除所有消息（从本地和服务器）
     */
    fun deleteAllMsgFromLocalAndSvr(callback: OpenIMLoginCallback) {
        // Like deleteAllMsgFromLocal, this leaves the in-memory cache unchanged.
        OpenIMClient.getInstance().messageManager.deleteAllMsgFromLocalAndSvr(
            object : OnBase<String> {
                override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
                override fun onSuccess(data: String?) = callback.onSuccess(data)
            }
        )
    }

    // ==================== 搜索消息 ====================

    /**
     * 搜索本地消息
     */
    fun searchLocalMessages(
        conversationID: String,
        keywordList: List<String>,
        pageIndex: Int,
        count: Int,
        callback: OpenIMLoginCallback
    ) {
        // The five fixed arguments between keywordList and pageIndex are constants, so only the
        // conversation, the keywords and the paging vary from one call to the next.
        OpenIMClient.getInstance().messageManager.searchLocalMessages(
            object : OnBase<SearchResult> {
                override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
                override fun onSuccess(data: SearchResult?) {
                    // A null result reaches the caller as onSuccess(null), not as "[]".
                    if (data == null) {
                        callback.onSuccess(null)
                        return
                    }
                    // All result items are flattened into one list, dropping the per-conversation
                    // grouping. Found messages are not cached, unlike history pages.
                    val messages = data.searchResultItems?.flatMap { it.messageList ?: emptyList() } ?: emptyList()
                    val infos = messages.map { it.toOpenIM() }
                    callback.onSuccess(
                        json.encodeToString(
                            ListSerializer(OpenIMMessageInfo.serializer()),
                            infos,
                        ),
                    )
                }
            },
            conversationID,
            keywordList,
            0,
            emptyList(),
            emptyList(),
            0,
            0,
            pageIndex,
            count
        )
    }

    /**
     * 全局搜索消息
     */
    fun searchGlobalMessages(
        keywordList: List<String>,
        pageIndex: Int,
        count: Int,
        callback: OpenIMLoginCallback
    ) {
        // Uses the same SDK search with an empty conversation ID, but keeps the per-conversation
        // grouping in its output.
        OpenIMClient.getInstance().messageManager.searchLocalMessages(
            object : OnBase<SearchResult> {
                override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
                override fun onSuccess(data: SearchResult?) {
                    if (data == null) {
                        callback.onSuccess(null)
                        return
                    }
                    // Each result item becomes one object with the conversation fields, a derived
                    // conversationType, the count and its converted messages; a null item list
                    // gives no items.
                    val items =
                        data.searchResultItems?.map { item ->
                            buildJsonObject {
                                put("conversationID", JsonPrimitive(item.conversationID ?: ""))
                                put("showName", JsonPrimitive(item.showName ?: ""))
                                put("faceURL", JsonPrimitive(item.faceURL ?: ""))
                                // The type comes only from the ID prefix, using
                                // deriveConversationType below.
                                val ct = deriveConversationType(item.conversationID)
                                put("conversationType", JsonPrimitive(ct))
                                put("messageCount", JsonPrimitive(item.messageCount))
                                val infos = (item.messageList ?: emptyList()).map { it.toOpenIM() }
                                put(
                                    "messages",
                                    json.encodeToJsonElement(
                                        ListSerializer(OpenIMMessageInfo.serializer()),
                                        infos,
                                    ),
                                )
                            }
                        } ?: emptyList()
                    // The final shape is {"totalCount":n,"items":[...]}, with totalCount taken
                    // from the SDK result rather than counted here.
                    callback.onSuccess(
                        buildJsonObject {
                            put("totalCount", JsonPrimitive(data.totalCount))
                            put("items", JsonArray(items))
                        }.toString(),
                    )
                }
            },
            "",  // 空 conversationID 表示不限定会话
            keywordList,
            0,
            emptyList(),
            emptyList(),
            0,
            0,
            pageIndex,
            count
        )
    }

    /**
     * 从 conversationID 前缀推导会话类型
     */
    internal fun deriveConversationType(conversationID: String?): Int {
        // Null or blank gives 1. For example, "sg_9" gives 2, "g_9" gives 2, "si_a_b" gives 1 and
        // "x_1" gives 1.
        if (conversationID.isNullOrBlank()) return 1
        return when {
            conversationID.startsWith("si_") -> 1   // SINGLE
            conversationID.startsWith("sg_") -> 2   // GROUP
            conversationID.startsWith("g_") -> 2    // GROUP
            else -> 1 // 默认为单聊
        }
    }

    // ==================== 历史消息 ====================

    private fun resolveHistoryAnchor(
        conversationID: String,
        startClientMsgID: String,
        onResolved: (Message?) -> Unit,
        onUnresolved: (String) -> Unit
    ) {
        // An empty start ID resolves to a null anchor with no lookup and no cache access.
        if (startClientMsgID.isEmpty()) {
            onResolved(null)
            return
        }
        // A cache hit returns at once, with no SDK call.
        val cached = messageCache[startClientMsgID]
        if (cached != null) {
            onResolved(cached)
            return
        }

        // Looks up just the one ID, limited to the given conversation.
        val searchParams =
            SearchParams().apply {
                this.conversationID = conversationID
                this.clientMsgIDList = listOf(startClientMsgID)
            }

        OpenIMClient.getInstance().messageManager.findMessageList(
            object : OnBase<SearchResult> {
                override fun onError(code: Int, error: String?) {
                    onUnresolved("解析历史锚点失败(findMessageList): $code ${error ?: ""}")
                }

                override fun onSuccess(data: SearchResult?) {
                    val all = data?.findResultItems?.flatMap { it.messageList ?: emptyList() } ?: emptyList()
                    // An exact clientMsgID match is preferred; otherwise the first returned
                    // message is used as the anchor.
                    val found = all.find { it.clientMsgID == startClientMsgID } ?: all.firstOrNull()
                    if (found == null) {
                        onUnresolved("历史锚点消息不在本地库: $startClientMsgID")
                        return
                    }
                    // The found anchor is cached, so a repeat request with the same start ID
                    // resolves from the cache.
                    messageCache[found.clientMsgID] = found
                    onResolved(found)
                }
            },
            listOf(searchParams),
        )
    }

    /**
     * First resolves the anchor, then picks the SDK direction, then caches the page and replies
     * with {"messageList":[...],"isEnd":b,"lastMinSeq":n}. If the anchor cannot be resolved, it
     * reports code -2 with the reason and never calls the history API.
     */
    private fun requestAdvancedHistory(
        conversationID: String,
        startClientMsgID: String,
        count: Int,
        reverse: Boolean,
        callback: OpenIMLoginCallback
    ) {
        resolveHistoryAnchor(
            conversationID = conversationID,
            startClientMsgID = startClientMsgID,
            onResolved = { anchorMsg ->
                val listener = object : OnBase<AdvancedMessage> {
                    override fun onError(code: Int, error: String?) {
                        callback.onError(code, error ?: "Unknown error")
                    }

                    override fun onSuccess(data: AdvancedMessage?) {
                        if (data == null) {
                            callback.onSuccess(null)
                            return
                        }
                        val msgList = data.messageList
                        // Every message on the page is cached, so the caller can pass the last
                        // one's clientMsgID as the next start ID without an SDK lookup.
                        msgList?.forEach { messageCache[it.clientMsgID] = it }
                        val infos = msgList?.map { it.toOpenIM() } ?: emptyList()
                        callback.onSuccess(
                            buildJsonObject {
                                put(
                                    "messageList",
                                    json.encodeToJsonElement(
                                        ListSerializer(OpenIMMessageInfo.serializer()),
                                        infos,
                                    ),
                                )
                                // isEnd and lastMinSeq are copied from the SDK result unchanged,
                                // for the caller's paging.
                                put("isEnd", JsonPrimitive(data.isEnd))
                                put("lastMinSeq", JsonPrimitive(data.lastMinSeq))
                            }.toString(),
                        )
                    }
                }
                if (reverse) {
                    // Both branches pass the same listener, anchor, count and ViewType.History;
                    // only the SDK method differs.
                    OpenIMClient.getInstance().messageManager.getAdvancedHistoryMessageListReverse(
                        listener,
                        conversationID,
                        anchorMsg,
                        count,
                        ViewType.History,
                    )
                } else {
                    OpenIMClient.getInstance().messageManager.getAdvancedHistoryMessageList(
                        listener,
                        conversationID,
                        anchorMsg,
                        count,
                        ViewType.History,
                    )
                }
            },
            onUnresolved = { reason ->
                if (AppConfig.App.debug) {
                    // This runs only in debug builds; callback.onError(-2, ...) follows in every
                    // build.
                    println("🟡 [OpenIMMessageManager] getAdvancedHistoryMessageList reverse=$reverse: $reason")
                }
                callback.onError(-2, reason)
            },
        )
    }

    /**
     * 获取高级历史消息列表
     */
    fun getAdvancedHistoryMessageList(
        conversationID: String,
        startClientMsgID: String,
        count: Int,
        callback: OpenIMLoginCallback,
    ) {
        // Passes reverse=false to the shared helper.
        requestAdvancedHistory(conversationID, startClientMsgID, count, false, callback)
    }

    fun getAdvancedHistoryMessageListReverse(
        conversationID: String,
        startClientMsgID: String,
        count: Int,
        callback: OpenIMLoginCallback,
    ) {
        // Passes reverse=true to the shared helper; everything else matches
        // getAdvancedHistoryMessageList.
        requestAdvancedHistory(conversationID, startClientMsgID, count, true, callback)
    }

    /**
     * 按消息ID查找消息列表
     */
    fun findMessageList(
        conversationID: String,
        clientMsgIDList: List<String>,
        callback: OpenIMLoginCallback
    ) {
        // Searches all given IDs in one conversation in a single SearchParams entry.
        val searchParams = SearchParams().apply {
            this.conversationID = conversationID
            this.clientMsgIDList = clientMsgIDList
        }
        OpenIMClient.getInstance().messageManager.findMessageList(
            object : OnBase<SearchResult> {
                override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
                override fun onSuccess(data: SearchResult?) {
                    // A null result gives onSuccess(null). The messages found are returned as a
                    // JSON array and are not cached.
                    if (data == null) {
                        callback.onSuccess(null)
                        return
                    }
                    val messages = data.findResultItems?.flatMap { it.messageList ?: emptyList() } ?: emptyList()
                    val infos = messages.map { it.toOpenIM() }
                    callback.onSuccess(
                        json.encodeToString(
                            ListSerializer(OpenIMMessageInfo.serializer()),
                            infos,
                        ),
                    )
                }
            },
            listOf(searchParams)
        )
    }

    // ==================== 插入消息到本地 ====================

    /**
     * 插入单聊消息到本地存储
     */
    fun insertSingleMessageToLocalStorage(
        clientMsgID: String,
        recvID: String,
        sendID: String,
        callback: OpenIMLoginCallback
    ) {
        // The entry is removed before the insert, so a failed insert leaves the message out of the
        // cache. A missing ID reports -1 without calling the SDK.
        val msg = messageCache.remove(clientMsgID) ?: return callback.onError(-1, "Message not found: $clientMsgID")
        OpenIMClient.getInstance().messageManager.insertSingleMessageToLocalStorage(
            object : OnBase<String> {
                override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
                override fun onSuccess(data: String?) = callback.onSuccess(data)
            },
            msg, recvID, sendID
        )
    }

    /**
     * 插入群消息到本地存储
     */
    fun insertGroupMessageToLocalStorage(
        clientMsgID: String,
        groupID: String,
        sendID: String,
        callback: OpenIMLoginCallback
    ) {
        // Same remove-first rule as the single-chat insert, with groupID in place of recvID.
        val msg = messageCache.remove(clientMsgID) ?: return callback.onError(-1, "Message not found: $clientMsgID")
        OpenIMClient.getInstance().messageManager.insertGroupMessageToLocalStorage(
            object : OnBase<String> {
                override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
                override fun onSuccess(data: String?) = callback.onSuccess(data)
            },
            msg, groupID, sendID
        )
    }

    // ==================== 扩展消息 ====================

    /**
     * 设置消息扩展（仅更新缓存中的消息）
     */
    fun setMessageEx(clientMsgID: String, ex: String) {
        // Only the in-memory object changes; nothing is stored or sent here. Because sendMessage
        // takes the cached object, setting ex between create and send makes it part of the sent
        // message. An unknown ID is ignored, with a log line only in debug builds.
        val msg = messageCache[clientMsgID]
        if (msg != null) {
            msg.ex = ex
        } else {
            if (AppConfig.App.debug) {
                println("🟡 [OpenIMMessageManager] setMessageEx: Message not found in cache clientMsgID=$clientMsgID")
            }
        }
    }

    /**
     * 设置本地扩展
     */
    fun setMessageLocalEx(
        conversationID: String,
        clientMsgID: String,
        ex: String,
        callback: OpenIMLoginCallback
    ) {
        // Stored through the SDK; the cached copy of the message, if any, keeps its old values.
        OpenIMClient.getInstance().messageManager.setMessageLocalEx(
            object : OnBase<String> {
                override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
                override fun onSuccess(data: String?) = callback.onSuccess(data)
            },
            conversationID, clientMsgID, ex
        )
    }
}
