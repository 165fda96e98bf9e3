/*
 * Holds one group's identity for a QR code screen. It derives the display text and the QR payload,
 * copies the group number, and renders and saves the QR image. saveQrToGallery reads qrData,
 * builds styled QrOptions, and paints a PNG inside screenModelScope. It then passes the bytes to
 * saveImageBytesToGallery and reports each outcome through AppToast.
 */
package com.telravo.app.features.group

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.features.chat.preview.saveImageBytesToGallery
import io.github.alexzhirkevich.qrose.ImageFormat
import io.github.alexzhirkevich.qrose.QrCodePainter
import io.github.alexzhirkevich.qrose.options.QrBallShape
import io.github.alexzhirkevich.qrose.options.QrBrush
import io.github.alexzhirkevich.qrose.options.QrFrameShape
import io.github.alexzhirkevich.qrose.options.QrOptions
import io.github.alexzhirkevich.qrose.options.QrPixelShape
import io.github.alexzhirkevich.qrose.options.circle
import io.github.alexzhirkevich.qrose.options.roundCorners
import io.github.alexzhirkevich.qrose.options.solid
import io.github.alexzhirkevich.qrose.toByteArray
import kotlinx.coroutines.launch

class GroupQrCodeScreenModel(
    private val groupId: String,
    private val groupName: String,
    val groupPortrait: String,
    val groupNo: String
) : ScreenModel {

    companion object {
        private const val TAG = "GroupQrCodeScreenModel"
    }

    /**
     * A blank name, including one that is only whitespace, falls back to the fixed label.
     */
    val displayName: String get() = groupName.ifBlank { "群聊" }
    /**
     * Falls back from groupNo to groupId and then to "--"; for example, groupNo "" and groupId
     * "g7" display "g7".
     */
    val displayGroupNo: String get() = groupNo.ifBlank { groupId.ifBlank { "--" } }

    /** 二维码数据 */
    val qrData: String get() = if (groupId.isBlank()) "" else "group:$groupId"

    /** 复制群号到剪切板 */
    fun copyId() {
        // Prefers groupNo over groupId, the same order displayGroupNo uses; when both are blank it
        // returns with no copy and no toast.
        val toCopy = if (groupNo.isNotBlank()) groupNo else groupId
        if (toCopy.isBlank()) return
        PlatformClipboard.copy(toCopy)
        AppToast.show("已复制群号: $toCopy")
    }

    /** 保存二维码到相册 */
    fun saveQrToGallery() {
        val data = qrData
        // The payload is empty only when groupId is blank; checking it here means no coroutine is
        // started.
        if (data.isEmpty()) {
            AppToast.show("二维码数据为空")
            return
        }
        // Rendering and saving run in screenModelScope, so this work is tied to the model's
        // lifecycle rather than the caller's.
        screenModelScope.launch {
            try {
                val qrOptions = QrOptions {
                    shapes {
                        frame = QrFrameShape.roundCorners(.25f)
                        ball = QrBallShape.circle()
                        darkPixel = QrPixelShape.roundCorners()
                    }
                    colors {
                        light = QrBrush.solid(Color.White)
                        dark = QrBrush.solid(Color.Black)
                    }
                    background {
                        fill = SolidColor(Color.White)
                    }
                    scale = 0.8f
                }

                val painter = QrCodePainter(data = data, options = qrOptions)
                // Encodes the painter as 512 by 512 pixel PNG bytes.
                val bitmap = painter.toByteArray(512, 512, ImageFormat.PNG)

                val success = saveImageBytesToGallery(bitmap, "qr_code")
                // A false result shows the same failure toast as a thrown exception.
                if (success) {
                    AppToast.show("二维码已保存到相册")
                } else {
                    AppToast.show("保存失败")
                }
            } catch (e: Exception) {
                AppLogger.e(TAG, "保存二维码失败", e)
                AppToast.show("保存失败")
            }
        }
    }
}
