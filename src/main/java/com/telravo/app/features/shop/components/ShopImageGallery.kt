/*
 * Renders a square product gallery. With no images and no video it shows a placeholder icon;
 * otherwise it shows an optional leading video page followed by image pages, plus a page-count
 * pill. The selected index lives in `page`, which outlives the pager. While the screen is on top,
 * a pager mirrors `page` and an effect auto-advances between images after idle time. Otherwise
 * only the image at the remembered index is drawn, with no pager or player. The video page shows a
 * poster that fades once the player reports its first frame, and a tap toggles playback.
 */
package com.telravo.app.features.shop.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.chat.preview.VideoPlayerView
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Gallery
import io.github.rabehx.iconsax.outline.PlayCircle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 轮播静止后自动翻到下一张图的间隔。
 */
private const val SHOP_GALLERY_AUTO_ADVANCE_MS = 3000L

@Composable
fun ShopImageGallery(
    images: List<String>,
    modifier: Modifier = Modifier,
    videoUrl: String = "",
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(ShopColors.tagBg),
    ) {
        if (images.isEmpty() && videoUrl.isBlank()) {
            // No images and no video: centered placeholder
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.Gallery,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = ShopColors.starEmpty,
                )
            }
        } else {
            // Remembered above the isTopScreen branch, so it survives while the pager is out of
            // composition; it seeds initialPage when the pager comes back and drives the
            // indicator.
            var page by remember { mutableStateOf(0) }
            val hasVideo = videoUrl.isNotBlank()
            // Shifts image indices by one when the video takes page 0: with a video and 3 images,
            // totalPages is 4 and image i sits at page i + 1.
            val videoPageOffset = if (hasVideo) 1 else 0
            // 不在栈顶时只显示静态图片，不创建 Pager 和播放器
            val isTopScreen = LocalIsTopScreen.current

            val totalPages = images.size + videoPageOffset

            if (isTopScreen) {
                // Clamps in case the image list shrank after `page` was recorded; totalPages is at
                // least 1 here because the fully empty case is handled above.
                val currentPage = page.coerceIn(0, totalPages - 1)
                val pagerState = rememberPagerState(
                    initialPage = currentPage,
                    pageCount = { totalPages },
                )
                // 记录当前页，Pager 重新创建时从该页恢复
                LaunchedEffect(pagerState) {
                    // Mirrors every pager page change into `page`, so the indicator and the
                    // off-top fallback follow swipes.
                    snapshotFlow { pagerState.currentPage }.collect { page = it }
                }
                // 3 秒无操作自动轮播，用户手滑后重置计时器；有视频时首页（视频页）不参与自动轮播
                LaunchedEffect(pagerState, images.size, videoPageOffset) {
                    // Emits the settled page only once scrolling stops, without repeats.
                    // collectLatest cancels any pending wait when a new settled page arrives, so a
                    // manual swipe restarts the timer.
                    snapshotFlow { pagerState.settledPage to pagerState.isScrollInProgress }
                        .filter { !it.second }
                        .map { it.first }
                        .distinctUntilChanged()
                        .collectLatest { index ->
                            if (images.size < 2) return@collectLatest
                            if (index < videoPageOffset) return@collectLatest // 当前是视频页不自动切走
                            // Waits for the pager to be idle, then sleeps the interval. It loops
                            // again if a scroll is in progress when the delay ends, so the advance
                            // never interrupts a drag.
                            while (true) {
                                snapshotFlow { pagerState.isScrollInProgress }.first { !it }
                                delay(SHOP_GALLERY_AUTO_ADVANCE_MS)
                                if (!pagerState.isScrollInProgress) break
                            }
                            // Wraps within the image pages only, never landing on the video. With
                            // a video and 3 images, index 3 gives 1 + (3 - 1 + 1) % 3 = 1, the
                            // first image; index 1 gives 2.
                            val next = videoPageOffset + (index - videoPageOffset + 1) % images.size
                            pagerState.animateScrollToPage(next)
                        }
                }
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                ) { pageIndex ->
                    if (hasVideo && pageIndex == 0) {
                        // The first image doubles as the video's poster.
                        ShopGalleryVideoPage(
                            videoUrl = videoUrl,
                            poster = images.firstOrNull(),
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        val imgIdx = pageIndex - videoPageOffset
                        // getOrNull guards against an index past the list; a null draws nothing.
                        ShopGalleryImage(images.getOrNull(imgIdx))
                    }
                }
            } else {
                // Off-top there is no player, so a remembered video page (page 0 with offset 1)
                // falls back to the first image. With a video, page 2 shows images[1]. A
                // video-only gallery finds no image here and shows just the background.
                val effectivePage = (page - videoPageOffset).coerceAtLeast(0)
                ShopGalleryImage(images.getOrNull(effectivePage))
            }

            // Page indicator pill BottomCenter (only when more than 1 page)
            if (totalPages > 1) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 10.dp)
                        .background(Color(0x66000000), CircleShape)
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Counts the video page too and shows a 1-based position: page 0 of 4 reads
                    // "1/4".
                    Text(
                        text = "${page.coerceIn(0, totalPages - 1) + 1}/$totalPages",
                        color = Color.White,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws nothing for a null URL; otherwise the image is cropped to fill the page.
 */
@Composable
private fun ShopGalleryImage(url: String?) {
    if (url == null) return
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
}

/**
 * 商店轮播里的视频页：进入即播放，首帧出来后封面淡出；点击切换播放/暂停，暂停时显示播放图标。
 */
@Composable
private fun ShopGalleryVideoPage(
    videoUrl: String,
    poster: String?,
    modifier: Modifier = Modifier,
) {
    // Both states are keyed on videoUrl, so a new source starts playing again with the poster
    // fully visible.
    var firstFrameShown by remember(videoUrl) { mutableStateOf(false) }
    var isPlaying by remember(videoUrl) { mutableStateOf(true) }
    // Goes from 1 to 0 over 200 ms after the first frame is reported; it stays at 1 if that
    // callback never fires.
    val posterAlpha by animateFloatAsState(
        targetValue = if (firstFrameShown) 0f else 1f,
        animationSpec = tween(200),
        label = "shopGalleryPosterAlpha",
    )

    Box(
        modifier = modifier,
    ) {
        if (poster != null) {
            AsyncImage(
                model = poster,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(posterAlpha),
                contentScale = ContentScale.Crop,
            )
        }
        // autoPlay follows isPlaying, and each tap flips it. Playback is muted, looping and
        // without controls.
        VideoPlayerView(
            source = videoUrl,
            modifier = Modifier.fillMaxSize(),
            autoPlay = isPlaying,
            showController = false,
            loop = true,
            muted = true,
            fillBounds = true,
            onClick = { isPlaying = !isPlaying },
            onFirstFrameRendered = { firstFrameShown = true },
        )
        // Drawn last, so the play icon sits above the player while playback is paused.
        if (!isPlaying) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.PlayCircle,
                    contentDescription = "继续播放",
                    modifier = Modifier.size(52.dp),
                    tint = Color.White.copy(alpha = 0.85f),
                )
            }
        }
    }
}
