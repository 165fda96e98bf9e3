/*
 * Renders an image chat message as a rounded box sized from the picture's pixel dimensions by
 * computeDisplaySize. The image is cropped to fill the box, or a text placeholder is shown when
 * there is no model. When the sender's own message has status 1, an overlay covers the box with a
 * spinner and a percentage. The size is computed inside remember, so it is recalculated only when
 * the width or height changes.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.media.RetryAsyncImage
import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.features.chat.MessageItemUI

/**
 * Caps for the bubble: computeDisplaySize sets the long side to one of these and clamps the short
 * side between 80dp and the cap.
 */
private val MAX_WIDTH = 130.dp
private val MAX_HEIGHT = 170.dp
private val FALLBACK_SIDE = 120.dp

/**
 * 图片消息：按图片宽高比计算气泡尺寸（不超过 MAX_WIDTH×MAX_HEIGHT），图片裁剪填充；无图片时显示占位文字。
 * 自己发送且上传中显示进度百分比。
 */
@Composable
fun ImageMessageItem(ui: MessageItemUI) {
    val picInfo = ui.pictureInfo
    // Missing dimensions become 0, which sends computeDisplaySize to its square fallback branch.
    val (width, height) = remember(picInfo?.width, picInfo?.height) {
        computeDisplaySize(picInfo?.width ?: 0, picInfo?.height ?: 0)
    }
    // A null displayModel becomes a blank string, which takes the placeholder-text branch below
    // instead of loading an image.
    val imageModel = picInfo?.displayModel ?: ""

    Box(
        modifier = Modifier
            .size(width = width, height = height)
            .clip(RoundedCornerShape(12.dp))
            .background(ChatTheme.ImageBubble.placeholderBg),
        contentAlignment = Alignment.Center
    ) {
        if (imageModel.isNotBlank()) {
            RetryAsyncImage(
                model = imageModel,
                contentDescription = "图片消息",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            ) {
                // Slot content that RetryAsyncImage shows while it loads, centered in the box.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            }
        } else {
            Text(text = "[图片]", fontSize = 12.sp, color = Color.White)
        }
        // 自己发送的图片：上传中显示进度百分比
        if (ui.isSelf && ui.status == 1) {
            // Clamped so the ring fraction stays between 0 and 1 and the label stays between 0%
            // and 100%.
            val progress = ui.uploadProgress.coerceIn(0, 100)
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(ChatTheme.ImageBubble.uploadOverlay),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // At 0 no progress is measurable yet, so an indeterminate spinner and a text
                    // label are shown. Above 0 the ring fills to progress/100: for example, 45
                    // gives 0.45 and the text "45%".
                    if (progress > 0) {
                        CircularProgressIndicator(
                            progress = { progress / 100f },
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                            trackColor = ChatTheme.ImageBubble.progressTrack
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    }
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = if (progress > 0) "$progress%" else "上传中",
                        fontSize = 11.sp,
                        color = Color.White
                    )
                }
            }
        }
    }
}

/**
 * 按图片宽高比计算展示尺寸：长边取 MAX_WIDTH 或 MAX_HEIGHT，短边按比例计算并限制在 80dp 与上限之间；
 * 宽高未知时使用 FALLBACK_SIDE 正方形。
 * 返回 (width, height) 均为 Dp。
 */
private fun computeDisplaySize(imgWidth: Int, imgHeight: Int): Pair<Dp, Dp> {
    if (imgWidth <= 0 || imgHeight <= 0) {
        return FALLBACK_SIDE to FALLBACK_SIDE
    }
    // Example: 400x200 gives a ratio of 2, so the width is 130dp and the height is 130/2 = 65dp,
    // raised to the 80dp floor.
    val aspectRatio = imgWidth.toFloat() / imgHeight
    val maxW = MAX_WIDTH.value
    val maxH = MAX_HEIGHT.value
    return if (aspectRatio >= 1f) {
        // 横图或正方形：宽=maxW，高=maxW/aspectRatio，限制在 80dp 与 MAX_HEIGHT 之间
        val w = MAX_WIDTH
        val h = (maxW / aspectRatio).dp.coerceAtLeast(80.dp).coerceAtMost(MAX_HEIGHT)
        w to h
    } else {
        // 竖图：高=maxH，宽=maxH*aspectRatio，限制在 80dp 与 MAX_WIDTH 之间
        val h = MAX_HEIGHT
        // Example: 200x300 gives a ratio of about 0.667 and a width of about 113dp. 150x170 gives
        // 150dp, which is clamped to 130dp. The height in this branch is 170dp.
        val w = (maxH * aspectRatio).dp.coerceAtLeast(80.dp).coerceAtMost(MAX_WIDTH)
        w to h
    }
}
