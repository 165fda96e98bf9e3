/*
 * Sends a location message by showing a local bubble in `_messages` at once, then moving that
 * bubble through the SDK steps until it is replaced by the server echo or marked with status 3.
 * The local variable `activeId` follows the bubble's current id: first the temporary timestamp id,
 * then the SDK `clientMsgID` once the list entry is renamed. Every failure path updates the list
 * entry under whichever id it holds at that moment. A missing static map only leaves `mapUrl`
 * empty and does not stop the send.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.chat.location.LocationPayload
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.flow.update
import kotlinx.datetime.Clock

/**
 * 发送位置消息细节。
 *
 * 流程：
 *  1. 上传静态地图到 OSS（失败也继续发送，仅缺 mapURL 字段）；
 *  2. 构造位置消息（描述含地址与静态地图 URL）；
 *  3. 注入乐观态 locationInfo，写入消息列表；
 *  4. 调用 SDK 发送；成功替换为回包消息，失败回退到 sendState=3。
 */
internal suspend fun ChatScreenModel.sendLocation(
    address: String,
    lat: Double,
    lng: Double,
    previewBase64: String,
    staticMapBytes: ByteArray?,
) {
    // A blank preview returns before any bubble is added, so the list is left unchanged and only a
    // toast is shown.
    if (previewBase64.isBlank()) {
        AppToast.show("位置预览生成失败，请重新拉起地图选点")
        return
    }

    // The prefixed timestamp id lets the bubble be found again by `clientMsgID` until the SDK id
    // takes its place.
    val tempLocalId = "location-temp-${Clock.System.now().toEpochMilliseconds()}"
    // `rawName` is reused as the bubble text, as the payload address and in the membership text,
    // so a blank address shows the same placeholder in all three places.
    val rawName = address.ifBlank { "[未知位置]" }
    val nowMs = Clock.System.now().toEpochMilliseconds()
    // This is a character count, not a byte size, and it is used only in the debug log line below.
    val previewSize = BASE64_DECODE_PREFIX.length + previewBase64.length
    AppLogger.d("ChatSM") { "sendLocation start tempId=$tempLocalId lat=$lat lng=$lng name=$rawName preview(base64ApproxBytes)≈$previewSize staticMapBytes=${staticMapBytes?.size ?: 0}" }

    // 立即把本地气泡加入列表（Loading 态）
    val optimistic =
        MessageItemUI(
            clientMsgID = tempLocalId,
            serverMsgID = "",
            contentType = MessageContentType.LOCATION,
            isSelf = true,
            text = rawName,
            senderNickname = _selfNickname.value,
            senderFaceUrl = _selfFaceUrl.value,
            sendTime = nowMs,
            status = 1,
            isGroup = isGroupConversation,
            locationInfo =
                LocationPayload(
                    lat = lat,
                    lng = lng,
                    address = rawName,
                    previewBase64 = previewBase64,
                ),
        )
    // The bubble is appended to the end of the list with status 1 and without `mapURL`, which is
    // filled in after the upload step.
    _messages.update { it + optimistic }
    // The catch block marks this id as failed, so it must always name the entry that is currently
    // in the list.
    var activeId = tempLocalId

    try {
        // 1) 上传静态地图：拿到 mapURL；上传失败也不阻塞发送
        var mapUrl = ""
        // Null or empty bytes skip the upload entirely, and the message is sent with `mapUrl` left
        // empty.
        if (staticMapBytes != null && staticMapBytes.isNotEmpty()) {
            AppLogger.d("ChatSM") { "sendLocation 上传静态地图 size=${staticMapBytes.size}" }
            val result = OssUploader.uploadImage(staticMapBytes, "location_map_$nowMs.jpg")
            if (result is OssUploadResult.Success) {
                mapUrl = result.url
                AppLogger.d("ChatSM") { "sendLocation 地图上传成功: $mapUrl" }
            } else {
                // A result that is neither Success nor Failure also gives an empty message, and in
                // every non-success case the send continues.
                val message = (result as? OssUploadResult.Failure)?.message ?: ""
                if (AppConfig.App.debug) {
                    println("🟡 [ChatSM] sendLocation 地图上传失败: $message")
                }
            }
        }

        // 2) 构造位置消息
        val desc = LocationPayload.buildDescription(address = rawName, mapUrl = mapUrl)
        val clientMsgID =
            OpenIMMessageManager.createLocationMessage(
                latitude = lat,
                longitude = lng,
                description = desc,
            )
        // An empty id from the SDK is treated as failure, and the bubble keeps its temporary id
        // with status 3.
        if (clientMsgID.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] createLocationMessage 返回空 clientMsgID")
            }
            AppToast.show("位置消息发送失败")
            _messages.update { list ->
                list.map { if (it.clientMsgID == tempLocalId) it.copy(status = 3) else it }
            }
            return
        }
        AppLogger.d("ChatSM") { "sendLocation createLocationMessage ok clientMsgID=$clientMsgID lat=$lat lng=$lng descLen=${desc.length}" }

        // 3) 注入乐观态 locationInfo 字段
        val payload =
            LocationPayload(
                lat = lat,
                lng = lng,
                address = rawName,
                previewBase64 = previewBase64,
                mapURL = mapUrl,
            )
        // This swaps the temporary id for the SDK one, so lookups from here on use clientMsgID.
        // The payload's address stays rawName; the full description goes only to the SDK.
        _messages.update { list ->
            list.map {
                if (it.clientMsgID == tempLocalId) {
                    it.copy(
                        clientMsgID = clientMsgID,
                        locationInfo = payload,
                    )
                } else {
                    it
                }
            }
        }

        // The temporary id no longer exists in the list after the update above, so later failure
        // handling must look up the SDK id.
        activeId = clientMsgID

        // 4) 调用 SDK 发送
        val sentInfo =
            suspendSendMessage(
                clientMsgID = clientMsgID,
                scene = MessageSendScene.UNKNOWN,
                textForMembership = "[位置] $rawName",
            )
        // A null result from `suspendSendMessage` is the only signal that the send failed.
        if (sentInfo != null) {
            AppLogger.d("ChatSM") { "sendLocation 成功 serverMsgID=${sentInfo.serverMsgID}" }
            val converted = sentInfo.toUI(
                selfID = currentUserID,
                isGroup = isGroupConversation,
            )
            // 回包已解析出 locationInfo 则优先使用，否则保留本地构造的 payload
            val finalLocation = converted.locationInfo ?: payload
            replaceMessage(clientMsgID, converted.copy(locationInfo = finalLocation))
        } else {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] sendLocation sendMessage 失败 clientMsgID=$clientMsgID")
            }
            AppToast.show("位置消息发送失败")
            _messages.update { list ->
                list.map { if (it.clientMsgID == clientMsgID) it.copy(status = 3) else it }
            }
        }
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] sendLocation 异常: ${e.message}")
        }
        AppToast.show("位置消息发送失败")
        // Because `activeId` is used here, an exception during the upload marks the temporary
        // bubble, while one during the send marks the renamed bubble.
        _messages.update { list ->
            list.map { if (it.clientMsgID == activeId) it.copy(status = 3) else it }
        }
    }
}
