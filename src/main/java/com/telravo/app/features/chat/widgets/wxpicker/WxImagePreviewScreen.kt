/*
 * Shows a swipeable full-screen viewer over a list of WxAsset. The pager's current page drives
 * both the top check badge and the index passed to onConfirm. Selection is not stored here: the
 * badge number is read from the caller's selected list, and a tap only calls onToggle, so the
 * caller must recompose with an updated list. The only local state is playingIndex, which the
 * page-change effect, the play button and the back handler all read or reset.
 */
package com.telravo.app.features.chat.widgets.wxpicker

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.core.ui.rememberKeyboardDismisser
import com.telravo.app.core.util.BackInterceptor
import com.telravo.app.features.chat.preview.VideoPlayerView
import com.telravo.app.features.chat.widgets.picker.MediaType

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.Play

/**
 * 全屏图片/视频预览，右上勾选、右下选完。
 * 视频点播放后就地播放，翻页时停止播放；
 * 系统返回先停止播放再关闭预览，上方返回键直接关闭预览，下方选完按钮回传当前页。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WxImagePreviewScreen(
    assets: List<WxAsset>,
    initialIndex: Int,
    selected: List<WxAsset>,
    maxCount: Int,
    confirmText: String,
    onClose: () -> Unit,
    onToggle: (WxAsset) -> Unit,
    onConfirm: (currentIndex: Int) -> Unit,
) {
    // onClose is called during composition and nothing is drawn. This guard must run before the
    // clamp below, because coerceIn(0, -1) on an empty list throws. It runs again on every
    // recomposition while assets stays empty.
    if (assets.isEmpty()) {
        onClose()
        return
    }
    val dismisser = rememberKeyboardDismisser()
    // Keyed on Unit, so the keyboard is dismissed once when the screen enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) { dismisser.dismiss() }

    // Clamps an out-of-range start page, e.g. with 5 assets an initialIndex of 7 becomes 4 and -2
    // becomes 0.
    val safeInitial = initialIndex.coerceIn(0, assets.lastIndex)
    // The page count lambda reads assets.size, so the pager follows a list that changes size.
    val pagerState = rememberPagerState(initialPage = safeInitial) { assets.size }
    val currentIndex = pagerState.currentPage
    // 当前正在就地播放的页索引；-1 表示无。翻页时自动停止播放。
    var playingIndex by remember { mutableStateOf(-1) }
    // Restarts whenever the settled page changes. For example, with page 2 playing, swiping to
    // page 3 sets playingIndex to -1, so page 2 shows its still image again.
    LaunchedEffect(currentIndex) {
        if (playingIndex != currentIndex) playingIndex = -1
    }

    // While a video plays, back takes two presses: the first only resets playingIndex, and the
    // second reaches onClose.
    fun requestClose() {
        if (playingIndex >= 0) playingIndex = -1 else onClose()
    }
    BackInterceptor(true, "wx_image_preview") { requestClose() }

    val barSource = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            // 中间区域点击不触发任何动作（吞掉事件）
            .clickable(
                interactionSource = barSource,
                indication = null,
                onClick = {},
            ),
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { page ->
            val asset = assets[page]
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The player is composed for at most one page, the video whose index equals
                // playingIndex. Leaving that state removes VideoPlayerView from composition
                // instead of keeping it alive off-screen.
                if (asset.type == MediaType.VIDEO && playingIndex == page) {
                    VideoPlayerView(
                        source = asset.id,
                        modifier = Modifier.fillMaxSize(),
                        autoPlay = true,
                    )
                } else {
                    // The same asset id is the Coil model both for images and for videos that are
                    // not playing, with ContentScale.Fit so the whole frame stays visible on the
                    // black background.
                    AsyncImage(
                        model = asset.id,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                    if (asset.type == MediaType.VIDEO) {
                        // Remembered per page composition, so each video page keeps its own
                        // interaction source.
                        val pSrc = remember { MutableInteractionSource() }
                        Box(
                            Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.4f))
                                .clickable(interactionSource = pSrc, indication = null) {
                                    // Playback is limited to one video at a time because
                                    // playingIndex holds a single index. Tapping play on another
                                    // page replaces the previous one, which swaps this page's
                                    // branch to the player on the next recomposition.
                                    playingIndex = page
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Iconsax.Outline.Play,
                                null,
                                modifier = Modifier.size(28.dp),
                                tint = Color.White,
                            )
                        }
                    }
                }
            }
        }

        // 顶栏：返回 + 勾选（按当前页）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .background(Color.Black.copy(alpha = 0.4f))
                .windowInsetsPadding(WindowInsets.statusBars)
                .height(48.dp)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // indication = null here and on the other buttons means taps show no ripple.
            val bSrc = remember { MutableInteractionSource() }
            Icon(
                Iconsax.Outline.ArrowLeft2,
                contentDescription = "返回",
                modifier = Modifier.size(24.dp).clickable(
                    interactionSource = bSrc,
                    indication = null,
                    onClick = { onClose() },
                ),
                tint = Color.White,
            )
            Spacer(Modifier.weight(1f))
            // getOrNull avoids a crash if assets shrinks while the pager still reports an older,
            // larger page index.
            val current = assets.getOrNull(currentIndex)
            // 勾选序号从 1 开始；0 表示当前页未选中
            val checkNum = if (current != null) selected.indexOf(current) + 1 else 0
            // The selection number comes from the item's position in selected, compared with
            // equals. For example, with selected [A, C], page C gives indexOf 1, so the badge
            // shows 2. Page B gives -1 + 1 = 0, so it is unchecked. A duplicate entry shows its
            // first position.
            val checked = checkNum > 0
            // 已选满时只允许取消勾选
            val canToggle = checked || selected.size < maxCount
            val checkSrc = remember { MutableInteractionSource() }
            // For example, with maxCount 9 and 9 items already selected, an unchecked page gets
            // enabled = false, so taps on the empty circle do nothing. A checked page stays
            // tappable so it can be removed.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .then(
                        if (checked) Modifier.background(WxColors.accentGreen)
                        else Modifier.background(WxColors.checkBg).border(1.dp, Color.White, CircleShape),
                    )
                    .clickable(
                        interactionSource = checkSrc,
                        indication = null,
                        enabled = canToggle,
                    ) { current?.let { onToggle(it) } },
                contentAlignment = Alignment.Center,
            ) {
                // The number is drawn only when checked. Line height is pinned to the font size
                // and trimmed on both ends so the digits sit centred in the 20dp circle.
                if (checked) {
                    Text(
                        checkNum.toString(),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            lineHeight = 11.sp,
                            lineHeightStyle = LineHeightStyle(
                                alignment = LineHeightStyle.Alignment.Center,
                                trim = LineHeightStyle.Trim.Both,
                            ),
                        ),
                    )
                }
            }
        }

        // 底栏：选完
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(Color.Black.copy(alpha = 0.4f))
                .windowInsetsPadding(WindowInsets.navigationBars)
                .height(54.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The weighted spacer pushes the confirm button to the right end of the bar.
            Spacer(Modifier.weight(1f))
            val count = selected.size
            // Appends the selection count only when it is non-zero. For example, "Done" with 3
            // selected becomes "Done(3)", and with none selected it stays "Done".
            val label = if (count > 0) "$confirmText($count)" else confirmText
            val cfSrc = remember { MutableInteractionSource() }
            // The button stays clickable even when nothing is selected, so onConfirm still
            // receives the page index and the caller decides what an empty confirm means.
            // currentIndex reads pager state, so the lambda is rebuilt with the new page after
            // each swipe.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(WxColors.accentGreen)
                    .clickable(
                        interactionSource = cfSrc,
                        indication = null,
                        onClick = { onConfirm(currentIndex) },
                    )
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                Text(
                    text = label,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color.White,
                )
            }
        }
    }
}
