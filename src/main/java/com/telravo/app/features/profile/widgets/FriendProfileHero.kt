/*
 * Draws the top hero of a friend profile, whose height follows the background's reported aspect
 * ratio and whose content shrinks, slides and fades as the caller's collapse progress rises.
 * FriendProfileHero owns the aspect state and measures the width. HeroBackgroundMedia loads the
 * image or video poster and writes the ratio back through a callback, which recomposes the hero at
 * its new height. The hero picks one of three backgrounds (media, avatar, or gradient initial) and
 * layers a top scrim and circular buttons over it. Its laid-out pixel height flows out through
 * onHeightChanged so the caller can track it.
 */
package com.telravo.app.features.profile.widgets

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.chat.preview.VideoPlayerView
import com.telravo.app.features.profile.FriendProfileUI
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.Setting2

/**
 * Compared case-sensitively with bgType; any other value, including blank, is drawn as a still
 * image.
 */
private const val BG_TYPE_VIDEO = "video"
/**
 * Fixed height, so the scrim covers under half of a 220dp hero and under a fifth of a 520dp one.
 */
private val HERO_TOP_SCRIM_HEIGHT = 96.dp
/**
 * Used whenever no positive ratio is known: a blank bgUrl, a video without a poster, or the time
 * before the first load succeeds.
 */
private val HERO_HEIGHT = 400.dp
/**
 * Together with HERO_MAX_HEIGHT this bounds the computed height; a ratio that lands outside the
 * bounds switches the background from Fit to Crop.
 */
private val HERO_MIN_HEIGHT = 220.dp
private val HERO_MAX_HEIGHT = 520.dp

/**
 * 好友资料页"顶部视觉区"。
 *
 * - 高度根据 [FriendProfileUI.bgUrl] 的真实图片比例算出（height = width / aspect），
 *   钳在 [HERO_MIN_HEIGHT]~[HERO_MAX_HEIGHT] 内；比例未知时用 [HERO_HEIGHT]。
 * - 比例落在范围内时完整显示（[ContentScale.Fit]），被钳到上下限时改用 [ContentScale.Crop] 铺满。
 * - 背景是视频时用 [VideoPlayerView] 播放（首帧就绪前叠加封面图）；图片背景用 [AsyncImage]；
 *   未配置背景时显示头像，再不济用渐变首字兜底。
 * - 顶部加一段深色渐变 + 返回按钮（可选设置按钮）。
 *
 * Parallax & fade behavior：
 * - 当 [collapseProgress] 从 0 增至 1 时：非视频背景缩小至 0.7× 并向上平移 hero 高度 × 0.4 × progress 像素；
 *   返回/设置按钮淡出到 alpha=0。
 * - 视频播放在 progress≥0.99 时暂停。
 * - 自身高度通过 [onHeightChanged] 上报。
 */
@Composable
fun FriendProfileHero(
    profile: FriendProfileUI,
    onBack: () -> Unit,
    onSettingsClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    collapseProgress: Float = 0f,
    showSettings: Boolean = true,
    onHeightChanged: (Int) -> Unit = {}
) {
    // 图片真实宽高比（宽/高），换背景时重置。
    val bgUrl = profile.bgUrl
    // Null means the ratio is unknown. HeroBackgroundMedia writes into it from a load callback,
    // and because it is read inside BoxWithConstraints, each write recomposes the hero at the new
    // height.
    val aspect = remember(bgUrl) { mutableStateOf<Float?>(null) }

    // The maxWidth from these constraints is the width that the aspect ratio divides; the caller's
    // modifier applies to this outer box.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val aspectValue = aspect.value
        // For a video, the ratio comes only from its poster image, so a video without a poster
        // keeps HERO_HEIGHT.
        val hasImageBg = profile.bgUrl.isNotBlank() && aspectValue != null && aspectValue > 0f
        // Fit 算法：height = width / aspect（图片完整可见）。比例未知时退化为固定 [HERO_HEIGHT]。
        val imageHeight: Dp? = if (hasImageBg) {
            // aspectValue is non-null here because hasImageBg checked it. Example at 360dp width:
            // ratio 1.5 gives 240dp (kept, Fit); ratio 0.5 gives 720dp, clamped to 520dp (Crop);
            // ratio 3 gives 120dp, raised to 220dp (Crop).
            maxWidth / aspectValue!!
        } else null
        // 克制倍率：超出范围就钳回上下限，保证不会出现“1px 矮条”或“比屏幕还高”。
        val heroHeight = imageHeight?.coerceIn(HERO_MIN_HEIGHT, HERO_MAX_HEIGHT) ?: HERO_HEIGHT
        // 当 [heroHeight] 已经被钳到上下限之一、与图片真实尺寸不一致时，改用 [ContentScale.Crop]
        // 铺满容器即可消除边缘留白；图片比例内的情况维持 Fit 完整展示原则。
        val isExactlyFit = hasImageBg && imageHeight != null &&
            imageHeight >= HERO_MIN_HEIGHT && imageHeight <= HERO_MAX_HEIGHT

        // The graphicsLayer translation is in pixels, so the height is converted first.
        val heroHeightPx = with(LocalDensity.current) { heroHeight.toPx() }
        // The same 0.99 cut-off also disables the buttons below, so a fully collapsed hero has
        // both a paused video and untappable buttons.
        val shouldPlayVideo = collapseProgress < 0.99f
        // Example: 400dp at density 3 is 1200px; at progress 0.5 the layer moves up 1200 × 0.5 ×
        // 0.4 = 240px.
        val slideOffsetPx = heroHeightPx * collapseProgress * 0.4f

        // 视频背景不做缩放 / 平移。
        val isVideo = profile.bgType == BG_TYPE_VIDEO && profile.bgUrl.isNotBlank()
        val heroLayerModifier = if (!isVideo) {
            // Falls linearly from 1 at progress 0 to 0.7 at progress 1; progress 0.5 gives 0.85.
            // The layer wraps the whole hero box, so the scrim and buttons shrink and slide with
            // the background, scaling about the layer's centre by default.
            val scale = 1f - collapseProgress * (1f - 0.7f)
            // scale / 位移变化时才重建 graphicsLayer 块。
            val graphicsBlock: GraphicsLayerScope.() -> Unit = remember(scale, slideOffsetPx) {
                {
                    scaleX = scale
                    scaleY = scale
                    translationY = -slideOffsetPx
                }
            }
            Modifier.graphicsLayer(block = graphicsBlock)
        } else {
            Modifier
        }

        // Keyed on onHeightChanged so the lambda stays the same object across recompositions. The
        // size is taken in layout, before the graphics layer, so the reported height is heroHeight
        // in pixels and ignores scale and translation.
        val onSize: (IntSize) -> Unit = remember(onHeightChanged) {
            { s -> onHeightChanged(s.height) }
        }
        // Children draw in order: background first, then the scrim, then the buttons on top.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(heroHeight)
                .onSizeChanged(onSize)
                .then(heroLayerModifier),
            contentAlignment = Alignment.TopStart
        ) {
            // 背景层
            if (profile.bgUrl.isNotBlank()) {
                // Keyed on the state object, which is itself recreated when bgUrl changes, so the
                // writer always targets the current background's state.
                val onAspect: (Float) -> Unit = remember(aspect) {
                    { value -> aspect.value = value }
                }
                HeroBackgroundMedia(
                    bgType = profile.bgType,
                    bgUrl = profile.bgUrl,
                    bgPoster = profile.bgPoster,
                    shouldPlayVideo = shouldPlayVideo,
                    isExactlyFit = isExactlyFit,
                    onAspect = onAspect
                )
            } else if (profile.faceURL.isNotBlank()) {
                // The avatar reports no ratio; with a blank bgUrl the height stays HERO_HEIGHT
                // regardless.
                AsyncImage(
                    model = profile.faceURL,
                    contentDescription = profile.showName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // 兜底：品牌渐变 + 首字
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = Brush.linearGradient(
                                colors = AppTheme.Login.brandGradientColors
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // An empty name, or one whose first character is whitespace, yields "?".
                    val initial = profile.showName.take(1).ifBlank { "?" }
                    Text(
                        text = initial,
                        color = AppTheme.FriendProfile.heroName,
                        fontSize = 72.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // 顶部深色渐变
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(HERO_TOP_SCRIM_HEIGHT)
                    .align(Alignment.TopCenter)
                    .background(AppTheme.FriendProfile.heroTopGradient)
            )

            // 返回按钮：随折叠进度淡出，progress≥0.99 时禁用点击。
            val backButtonAlpha = 1f - collapseProgress
            // Alpha falls linearly to 0 at progress 1, and the click handler is dropped from 0.99
            // upward so a nearly invisible button takes no taps.
            val backButtonInteractive = collapseProgress < 0.99f
            Box(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(start = 16.dp, top = 8.dp)
                    .size(36.dp)
                    .alpha(backButtonAlpha)
                    .clip(CircleShape)
                    .background(AppTheme.FriendProfile.backButtonBg)
                    .then(if (backButtonInteractive) Modifier.clickable(onClick = onBack) else Modifier),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Iconsax.Outline.ArrowLeft,
                    contentDescription = "返回",
                    modifier = Modifier.size(20.dp),
                    tint = AppTheme.FriendProfile.backButtonIcon
                )
            }

            // 设置按钮（右上角）：showSettings=false 时不显示
            if (showSettings) {
                // Uses the back button's alpha and interactivity, so both buttons fade and disable
                // together.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(top = 8.dp, end = 16.dp)
                        .size(36.dp)
                        .alpha(backButtonAlpha)
                        .clip(CircleShape)
                        .background(AppTheme.FriendProfile.backButtonBg)
                        .then(if (backButtonInteractive) Modifier.clickable(onClick = onSettingsClick) else Modifier),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.Setting2,
                        contentDescription = "设置",
                        modifier = Modifier.size(20.dp),
                        tint = AppTheme.FriendProfile.backButtonIcon
                    )
                }
            }
        }
    }
}

/**
 * Hero 的背景媒体层。
 *
 * - 视频：位于顶层屏幕时用 [VideoPlayerView] 播放；首帧就绪前叠加 bgPoster 封面图，就绪后淡出。
 * - 图片：直接用 [AsyncImage] 加载。
 * 封面图 / 图片加载成功后通过 [onAspect] 上报宽高比。
 */
@Composable
private fun HeroBackgroundMedia(
    bgType: String,
    bgUrl: String,
    bgPoster: String,
    shouldPlayVideo: Boolean,
    isExactlyFit: Boolean,
    onAspect: (Float) -> Unit
) {
    // Read from a composition local; when false, the player is left out of composition and only
    // the poster can show.
    val isTopScreen = LocalIsTopScreen.current
    // One Fit/Crop choice is shared by the image, the poster and the video.
    val scale = if (isExactlyFit) ContentScale.Fit else ContentScale.Crop

    if (bgType == BG_TYPE_VIDEO) {
        // Keyed on bgUrl so a new video waits for its own first frame.
        val firstFrameRendered = remember(bgUrl) { mutableStateOf(false) }
        // 回到顶层屏幕时重置首帧状态，重新等待首帧。
        LaunchedEffect(isTopScreen) {
            // The effect also runs on first composition. Leaving the top screen needs no reset
            // here, because the poster's target alpha already returns to 1 through the isTopScreen
            // check.
            if (!isTopScreen) return@LaunchedEffect
            firstFrameRendered.value = false
        }
        if (isTopScreen) {
        // Sets the flag that drives the poster fade below.
        val onFirstFrame: () -> Unit = remember(firstFrameRendered) {
            { firstFrameRendered.value = true }
        }
        // fillBounds follows the same Fit/Crop choice as the images, so video and poster line
        // up.
        VideoPlayerView(
            source = bgUrl,
            modifier = Modifier.fillMaxSize(),
            autoPlay = shouldPlayVideo,
            fillBounds = !isExactlyFit,
            onFirstFrameRendered = onFirstFrame
        )
        }

        // 封面图：首帧就绪前完全可见，就绪后 220ms 淡出。
        if (bgPoster.isNotBlank()) {
            // The target is 0 only when on the top screen and a first frame has arrived; otherwise
            // the poster stays fully opaque.
            val posterAlpha by animateFloatAsState(
                targetValue = if (isTopScreen && firstFrameRendered.value) 0f else 1f,
                animationSpec = tween(durationMillis = 220),
                label = "heroBgPosterAlpha"
            )
            // Below 0.01 the poster leaves composition and stops reporting the ratio; a ratio
            // already stored in the hero's state is kept.
            if (posterAlpha > 0.01f) {
                // Example: a 1080×1440 poster reports 0.75, which at 360dp width gives a 480dp
                // hero. An image with a zero dimension reports nothing.
                AsyncImage(
                    model = bgPoster,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(posterAlpha),
                    onSuccess = {
                        val cw = it.result.image.width
                        val ch = it.result.image.height
                        if (ch > 0 && cw > 0) onAspect(cw.toFloat() / ch.toFloat())
                    },
                    contentScale = scale
                )
            }
        }
    } else {
        // Any bgType other than "video" ends here; the success callback reports the decoded width
        // over height, the same way as the poster.
        AsyncImage(
            model = bgUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            onSuccess = {
                val cw = it.result.image.width
                val ch = it.result.image.height
                if (ch > 0 && cw > 0) onAspect(cw.toFloat() / ch.toFloat())
            },
            contentScale = scale
        )
    }
}
