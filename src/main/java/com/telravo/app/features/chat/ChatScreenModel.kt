package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.nsfw.NsfwCheckRequest
import com.telravo.app.core.nsfw.NsfwGate
import com.telravo.app.core.storage.FileStorage
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.ImageSizeReader
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.flow.update

/**
 * 发送本地图片:可选 NSFW 预检 → 创建图片消息 → 乐观 UI → 发送后替换为服务端消息,失败时标记发送失败。
 *
 * @param localPath 本地图片路径
 * @param alreadyNsfwChecked true 表示调用方已确保本图过过 NsfwGate,本函数跳过预检;否则走 NSFW 预检
 */
internal suspend fun ChatScreenModel.sendImageFromLocalPath(
    localPath: String,
    alreadyNsfwChecked: Boolean,
) {
    try {
        if (!alreadyNsfwChecked) {
            // 预读字节供 NSFW 审查门拦截
            val imageBytes = FileStorage.readBytes(localPath)
            // Null and zero-length reads are both treated as unreadable. Return before any message
            // is created.
            if (imageBytes == null || imageBytes.isEmpty()) {
                if (AppConfig.App.debug) println("🟡 [ChatSM] NSFW 检测读取图片字节失败 path=$localPath")
                AppToast.show("图片处理失败，请重试")
                return
            }
            val nsfw = NsfwGate.check(NsfwCheckRequest.image(imageBytes))
            if (!nsfw.passed) {
                if (AppConfig.App.debug) println("🟡 [ChatSM] NSFW 图片拦截(拍照路径) path=$localPath: ${nsfw.reason}")
                AppToast.show(nsfw.reason)
                return
            }
        }

        val clientMsgID = OpenIMMessageManager.createImageMessageFromFullPath(localPath)
        // An empty ID means no message exists, so return before anything is added to the list. No
        // toast is shown here.
        if (clientMsgID.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [ChatSM] createImageMessageFromFullPath 返回空 clientMsgID path=$localPath")
            return
        }
        if (AppConfig.App.debug) println("🟢 [ChatSM] createImageMessage ok, clientMsgID=$clientMsgID path=$localPath")

        val senderExt = buildSenderExtension(isGroupConversation, peerGroupID)
        // The extension is attached to the created message before it is sent.
        OpenIMMessageManager.setMessageEx(clientMsgID, senderExt)

        // 乐观 UI:先用本地文件路径显示图片
        val sz = ImageSizeReader.read(localPath)
        if (AppConfig.App.debug) println("🔵 [ChatSM] 本地图片尺寸 ${sz.width}x${sz.height} path=$localPath")
        val localPic = MessagePictureInfo(
            sourcePath = localPath,
            width = sz.width,
            height = sz.height,
        )
        val optimistic = MessageItemUI(
            clientMsgID = clientMsgID,
            text = "",
            type = 102,
            isOutgoing = true,
            previewText = "[图片]",
            senderNickname = _selfNickname.value,
            senderFaceUrl = _selfFaceUrl.value,
            createTime = System_currentTimeMillis(),
            sendingState = 1,
            isRead = false,
            isGroupChat = isGroupConversation,
            pictureInfo = localPic,
        )
        // Appended before sending so the image shows at once from the local file. Later steps find
        // it by clientMsgID.
        _messages.update { it + optimistic }

        val sentMsg = suspendSendMessage(
            clientMsgID = clientMsgID,
            scene = MessageSendScene.IMAGE,
            sourcePath = localPath,
            onProgress = { p -> updateUploadProgress(clientMsgID, p) },
        )
        if (sentMsg != null) {
            if (AppConfig.App.debug) println("🟢 [ChatSM] sendImage 成功 serverMsgID=${sentMsg.serverMsgID}")
            val serverUI = sentMsg.toUI(currentUserID, isGroupChat = isGroupConversation)
            // 合并本地尺寸兜底
            val mergedUI = serverUI.copy(
                pictureInfo = serverUI.pictureInfo?.let { sp ->
                    sp.copy(
                        sourcePath = localPath,
                        width = sp.width.takeIf { it > 0 } ?: sz.width,
                        height = sp.height.takeIf { it > 0 } ?: sz.height,
                    )
                } ?: localPic,
            )
            // The merged item keeps the local path for display. Server width/height win only when
            // positive: server 0x0 with local 1080x720 gives 1080x720. If the server item has no
            // pictureInfo, localPic is used as is.
            replaceMessage(clientMsgID, mergedUI)
        } else {
            // On failure the optimistic item stays in the list and only its sendingState changes.
            _messages.update { list ->
                list.map { msg ->
                    if (msg.clientMsgID == clientMsgID) msg.copy(
                        sendingState = 3,
                    ) else msg
                }
            }
        }
    } catch (e: Exception) {
        // Exceptions are only logged, with no toast.
        if (AppConfig.App.debug) println("🟡 [ChatSM] sendImage 异常: ${e.message}")
    }
}
