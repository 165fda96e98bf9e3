/*
 * Draws a skin image behind bubble content and reports a text color that contrasts with it. The
 * color is kept in BubbleSkinTextColorCache under a key built from the URL and cap insets. A
 * cached color is reported on every composition. On a cache miss, the color is computed from the
 * loaded bitmap by textColorFor, stored, and then reported.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.toBitmap
import com.telravo.app.api.model.BubbleCapInsets

/**
 * 气泡皮肤背景：皮肤图拉伸铺满气泡（对方消息水平翻转，尾巴朝向对方一侧），内容留出内边距。
 * 皮肤加载后按图片平均亮度给出文字颜色（亮底黑字、暗底白字），按 URL + 拉伸区缓存。
 */
@Composable
fun <T> NativeBubbleBackground(
    thumbnailUrl: String,
    capInsets: BubbleCapInsets,
    tailPosition: T,
    isSentMessage: Boolean,
    modifier: Modifier = Modifier,
    onTextColorExtracted: (Color) -> Unit = {},
    content: @Composable () -> Unit,
) {
    val key = BubbleSkinTextColorCache.buildKey(thumbnailUrl, capInsets)
    BubbleSkinTextColorCache.get(key)?.let(onTextColorExtracted)
    // Hardware bitmaps are turned off because textColorFor reads pixels with getPixel, which a
    // hardware-backed bitmap does not allow.
    val request = ImageRequest.Builder(LocalContext.current).data(thumbnailUrl).allowHardware(false).build()
    Box(modifier) {
        // FillBounds stretches the skin to the bubble's size, and scaleX of -1 mirrors it for
        // received messages.
        AsyncImage(
            model = request,
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.matchParentSize().graphicsLayer { scaleX = if (isSentMessage) 1f else -1f },
            onSuccess = { state ->
                if (BubbleSkinTextColorCache.get(key) == null) {
                    // If the bitmap can't be read, black is used and cached just like a computed
                    // color.
                    val color = runCatching { textColorFor(state.result.image.toBitmap()) }.getOrDefault(Color.Black)
                    BubbleSkinTextColorCache.set(key, color)
                    onTextColorExtracted(color)
                }
            },
        )
        // The content is drawn after the image, so it sits on top, inset 14dp horizontally and
        // 10dp vertically.
        Box(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) { content() }
    }
}

/** 取 8×8 个采样点的平均亮度。 */
private fun textColorFor(bitmap: android.graphics.Bitmap): Color {
    var sum = 0.0
    var n = 0
    // Samples an 8×8 grid that includes both edges: for an image 101px wide the columns are 0, 14,
    // 28 and so on up to 100. Each pixel's brightness uses the 0.299/0.587/0.114 luma weights on
    // its red, green and blue bytes; alpha is ignored.
    for (i in 0 until 8) for (j in 0 until 8) {
        val p = bitmap.getPixel((bitmap.width - 1) * i / 7, (bitmap.height - 1) * j / 7)
        sum += 0.299 * ((p shr 16) and 0xFF) + 0.587 * ((p shr 8) and 0xFF) + 0.114 * (p and 0xFF)
        n++
    }
    // An average above 150 out of 255 counts as a light skin and gets black text; anything else
    // gets white.
    return if (sum / n > 150) Color.Black else Color.White
}
