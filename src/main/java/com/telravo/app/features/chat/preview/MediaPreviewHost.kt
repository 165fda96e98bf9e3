/*
 * Shows a full-screen media preview whenever MediaPreviewController.state holds a request, and
 * removes it once that state is null. MediaPreviewHost shows a video player or an image pager for
 * each request and wraps both in dismissGesture. That gesture tracks one finger and calls the
 * shared close action on release after a long enough downward drag; back presses and video taps
 * close the preview the same way. Each image page keeps its own zoom, offset and sheet state, and
 * its action sheet launches save or QR work on a page-scoped coroutine.
 */
package com.telravo.app.features.chat.preview

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

/**
 * 单指按下后竖向下滑达到阈值，在该手指抬起或出现第二根手指时触发关闭。
 */
internal fun Modifier.dismissGesture(
    canDismiss: () -> Boolean,
    thresholdPx: Float,
    onClose: () -> Unit,
): Modifier = pointerInput(canDismiss, thresholdPx, onClose) {
    // This modifier never consumes events, so other handlers still see them, and requireUnconsumed
    // = false lets it start tracking even when a child has already consumed the down.
    awaitPointerEventScope {
        var gestureDown = awaitFirstDown(requireUnconsumed = false)
        var downX = gestureDown.position.x
        var downY = gestureDown.position.y
        // Once set, this stays true for the rest of the gesture, even if the finger moves back up;
        // only a new first down clears it.
        var dismissRequested = false

        while (true) {
            val event = awaitPointerEvent()
            val pressedCount = event.changes.count { it.pressed }

            // 出现第二根手指时，与第一根手指抬起一样结束本次手势。
            val current = if (pressedCount <= 1) {
                event.changes.firstOrNull { it.id == gestureDown.id }
            } else {
                null
            }

            // The gesture ends when the tracked finger lifts, is missing from the event, or a
            // second finger lands. Close fires only here, never in the middle of a drag.
            if (current == null || !current.pressed) {
                if (dismissRequested) {
                    onClose()
                }

                // Waits for a fresh press and resets the start point, so each gesture is measured
                // from its own down position.
                gestureDown = awaitFirstDown(requireUnconsumed = false)
                downX = gestureDown.position.x
                downY = gestureDown.position.y
                dismissRequested = false
                continue
            }

            // Skips events where the tracked finger did not move, so they cannot change the
            // decision.
            if (!current.positionChanged()) continue

            val dx = abs(current.position.x - downX)
            // dy keeps its sign, so an upward drag is negative and never reaches the threshold; dx
            // is absolute.
            val dy = current.position.y - downY
            // With a 360px threshold, a drag of dx=50, dy=400 is mostly vertical and far enough,
            // so it requests closing. A drag of dx=450, dy=400 is not, because horizontal movement
            // dominates.
            if (
                abs(dy) > dx &&
                canDismiss() &&
                dy >= thresholdPx
            ) {
                dismissRequested = true
            }
        }
    }
}

/**
 * 全屏媒体预览宿主，放在应用根部。图片支持左右翻页、双击缩放、长按保存/识别二维码，下滑关闭。
 */
@Composable
fun MediaPreviewHost() {
    val request by MediaPreviewController.state.collectAsState()
    // With no request the function returns before BackHandler, so back presses pass through while
    // nothing is shown.
    val current = request ?: return
    val close = { MediaPreviewController.dismiss() }
    BackHandler(onBack = close)
    // 120dp in pixels for the current density, for example 360px at density 3.
    val thresholdPx = with(LocalDensity.current) { 120.dp.toPx() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .dismissGesture(canDismiss = { true }, thresholdPx = thresholdPx, onClose = close)
    ) {
        // A tap on the video closes the preview directly. Images get a pager, and close is passed
        // down to the tap handler.
        when (current) {
            is MediaPreviewRequest.Video -> VideoPlayerView(
                source = current.source,
                modifier = Modifier.fillMaxSize(),
                showController = true,
                onClick = close,
            )
            is MediaPreviewRequest.Image -> ImagePreviewPager(current, close)
        }
    }
}

@Composable
private fun ImagePreviewPager(request: MediaPreviewRequest.Image, onClose: () -> Unit) {
    // A request with an empty list falls back to a single page showing url.
    val images = request.images.ifEmpty { listOf(request.url) }
    // startIndex picks the first page shown, and the page count follows the list size.
    val pager = rememberPagerState(initialPage = request.startIndex) { images.size }
    HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
        val url = images[page]
        // Zoom, offset and sheet flags are remembered per page and reset when that page's URL
        // changes.
        val scale = remember(url) { mutableStateOf(1f) }
        val offsetX = remember(url) { mutableStateOf(0f) }
        val offsetY = remember(url) { mutableStateOf(0f) }
        val showSheet = remember(url) { mutableStateOf(false) }
        val isSaving = remember(url) { mutableStateOf(false) }
        val isDecodingQr = remember(url) { mutableStateOf(false) }
        // Coroutines launched here belong to this page's composition and are cancelled when the
        // page leaves it, which also stops an unfinished save or scan.
        val scope = rememberCoroutineScope()
        Box(Modifier.fillMaxSize()) {
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale.value,
                        scaleY = scale.value,
                        translationX = offsetX.value,
                        translationY = offsetY.value,
                    )
                    .pointerInput(url, ImagePreviewTapHandler(scale, offsetX, offsetY, showSheet, onClose)),
            )
            if (showSheet.value) {
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.White)
                ) {
                    PreviewSheetRow("保存图片") {
                        showSheet.value = false
                        // The sheet hides before the work starts, and the busy flag skips a new
                        // launch while one is marked as running.
                        if (!isSaving.value) scope.launch { ImagePreviewSaveImageAction(url, isSaving).invoke(this) }
                    }
                    PreviewSheetRow("识别二维码") {
                        showSheet.value = false
                        if (!isDecodingQr.value) scope.launch { ImagePreviewQrScanAction(url, isDecodingQr).invoke(this) }
                    }
                    PreviewSheetRow("取消") { showSheet.value = false }
                }
            }
        }
    }
}

@Composable
private fun PreviewSheetRow(text: String, onClick: () -> Unit) {
    // Padding comes after clickable, so the whole padded row is the touch target.
    Text(
        text = text,
        fontSize = 16.sp,
        color = Color(0xFF1A1A1A),
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp, horizontal = 20.dp),
    )
}
