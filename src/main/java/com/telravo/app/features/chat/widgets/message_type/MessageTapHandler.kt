/*
 * Turns gestures on a chat message's content into actions when used as a pointer-input handler. A
 * long press fires the haptic callback and sets the shared showMenu state to true. A tap switches
 * on item.contentType: pictures and videos open in MediaPreviewController, voice goes to
 * VoiceMessagePlayerController, and every other listed type invokes its matching card or location
 * callback. All of these callbacks are nullable, so a tap on a type whose callback is missing does
 * nothing.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.chat.MessageContentType
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.preview.MediaPreviewController

/**
 * 消息内容手势处理器：
 * - 长按：显示操作菜单
 * - 点击：按消息类型预览图片 / 视频、播放语音，或回调对应的卡片点击
 */
internal class MessageTapHandler(
    private val hapticTrigger: () -> Unit,
    private val showMenu: MutableState<Boolean>,
    private val item: MessageItemUI,
    private val allPictureUrls: List<String>,
    private val onRedPacketClick: (() -> Unit)?,
    private val onTransferClick: (() -> Unit)?,
    private val onContactCardClick: (() -> Unit)?,
    /** 圈子帖子分享卡片点击 */
    private val onCirclePostShareClick: (() -> Unit)?,
    /** 剧卡片点击 */
    private val onDramaShareClick: (() -> Unit)?,
    /** 商品卡片点击 */
    private val onProductShareClick: (() -> Unit)?,
    /** AI 角色卡片点击 */
    private val onAiRoleShareClick: (() -> Unit)?,
    /** 订单卡片点击 */
    private val onShopOrderShareClick: (() -> Unit)?,
    private val onLocationClick: (() -> Unit)?,
    /** 聊天记录卡片点击 */
    private val onMessageRecordClick: ((MessageItemUI) -> Unit)?,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = { hapticTrigger(); showMenu.value = true },
            onTap = {
                // 按消息 contentType 分发点击
                when (item.contentType) {
                    // contentType is matched as a raw integer code, and any code not listed falls
                    // into else, so the tap does nothing.
                    102 -> {
                        // 图片消息：displayModel 为空或空白时不弹预览
                        val modelOrEmpty = item.pictureInfo?.displayModel ?: ""
                        if (modelOrEmpty.isNotBlank()) {
                            // With more than one URL the gallery opens over the whole list;
                            // otherwise only this picture is shown, even when the list is empty.
                            if (allPictureUrls.size > 1) {
                                // indexOf returns -1 when the display model is not in the list,
                                // and coerceAtLeast(0) then opens the gallery at the first image.
                                val index = allPictureUrls.indexOf(modelOrEmpty).coerceAtLeast(0)
                                MediaPreviewController.showImages(allPictureUrls, index)
                            } else {
                                MediaPreviewController.showImage(modelOrEmpty)
                            }
                        }
                    }
                    103 -> {
                        // 语音消息：点击播放或切换
                        val src = item.voiceInfo?.playSource.orEmpty()
                        // A blank play source does nothing; otherwise the message's clientMsgID
                        // goes to the player controller together with the source.
                        if (src.isNotBlank()) {
                            VoiceMessagePlayerController.playOrToggle(item.clientMsgID, src)
                        }
                    }
                    104 -> {
                        // 视频消息
                        val videoInfo = item.videoInfo ?: run {
                            if (AppConfig.App.debug) {
                                println("🟡 [ChatClick] 视频消息点击无效：videoInfo 为 null, clientMsgID=${item.clientMsgID}")
                            }
                            // return@detectTapGestures leaves only this onTap lambda, so gesture
                            // detection keeps running for later taps. The println logging runs
                            // only when AppConfig.App.debug is true.
                            return@detectTapGestures
                        }
                        val source = videoInfo.playSource
                        if (source.isBlank()) {
                            if (AppConfig.App.debug) {
                                println("🟡 [ChatClick] 视频消息点击无效：playSource 为空, videoUrl='${videoInfo.videoUrl}', videoLocalPath='${videoInfo.videoLocalPath}', clientMsgID=${item.clientMsgID}")
                            }
                            return@detectTapGestures
                        }
                        if (AppConfig.App.debug) {
                            println("🟢 [ChatClick] 视频消息点击 → showVideo source=$source")
                        }
                        // The video preview opens only after videoInfo is found and its playSource
                        // is not blank.
                        MediaPreviewController.showVideo(source)
                    }
                    // Location and card types only invoke their callback, so a null callback
                    // leaves the tap with no effect.
                    MessageContentType.LOCATION -> onLocationClick?.invoke()
                    205 -> onRedPacketClick?.invoke()
                    206 -> onTransferClick?.invoke()
                    207 -> onContactCardClick?.invoke()
                    214 -> onAiRoleShareClick?.invoke()
                    213 -> onProductShareClick?.invoke()
                    219 -> onDramaShareClick?.invoke()
                    212 -> onCirclePostShareClick?.invoke()
                    215 -> onShopOrderShareClick?.invoke()
                    // The chat-record card callback is the only one that receives the message item
                    // itself.
                    203 -> onMessageRecordClick?.invoke(item)
                    else -> Unit
                }
                Unit
            },
        )
    }
}
