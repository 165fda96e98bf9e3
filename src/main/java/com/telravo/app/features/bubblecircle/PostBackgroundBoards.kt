/*
 * Maps a post's background type and value to what is drawn behind its content and to the colour
 * that content should use. A value of the preset type is first looked up as a text-card template
 * and only then among the preset boards, so a template id hides a board with the same id.
 * PostBackgroundSurface and BackgroundSwatch both resolve in that order: the surface wraps real
 * content, and the swatch draws a small circular preview. Image values go through BackgroundImage,
 * which tries a local bitmap before handing the value to Coil.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.telravo.app.core.media.rememberLocalImageBitmap

/**
 * 预设背景画板。
 */
val PostBackgroundBoards: List<PostBackgroundBoard> = listOf(
    PostBackgroundBoard("bg_ink", "墨黑", listOf(Color(0xFF15171C))),
    PostBackgroundBoard("bg_cream", "奶油", listOf(Color(0xFFF6F1E7)), textColor = Color(0xFF3B332A)),
    PostBackgroundBoard("bg_mist", "雾蓝", listOf(Color(0xFFE7EEF7)), textColor = Color(0xFF2B3A4A)),
    PostBackgroundBoard("bg_mint", "薄荷", listOf(Color(0xFFE3F4EC)), textColor = Color(0xFF234237)),
    PostBackgroundBoard("bg_blush", "樱粉", listOf(Color(0xFFFBE9EF)), textColor = Color(0xFF4A2B35)),
    PostBackgroundBoard("bg_sand", "暖沙", listOf(Color(0xFFF2E8DD)), textColor = Color(0xFF4A3B2C)),
    PostBackgroundBoard("bg_sunset", "晚霞", listOf(Color(0xFFFF9966), Color(0xFFFF5E62))),
    PostBackgroundBoard("bg_lavender", "薰衣草", listOf(Color(0xFFA18CD1), Color(0xFFFBC2EB))),
    PostBackgroundBoard("bg_lime", "青柠", listOf(Color(0xFF96E6A1), Color(0xFFD4FC79)), textColor = Color(0xFF24402B)),
    PostBackgroundBoard("bg_ocean", "海盐", listOf(Color(0xFF74EBD5), Color(0xFFACB6E5)), textColor = Color(0xFF22304A)),
    PostBackgroundBoard("bg_night", "星夜", listOf(Color(0xFF232526), Color(0xFF414345))),
    PostBackgroundBoard("bg_peach", "蜜桃", listOf(Color(0xFFFFD3A5), Color(0xFFFD6585))),
    PostBackgroundBoard("bg_aurora", "极光", listOf(Color(0xFF0F2027), Color(0xFF203A43), Color(0xFF2C5364))),
    PostBackgroundBoard("bg_rose", "玫瑰", listOf(Color(0xFFEECDA3), Color(0xFFEF629F))),
    PostBackgroundBoard("bg_sky", "晴空", listOf(Color(0xFF56CCF2), Color(0xFF2F80ED))),
    PostBackgroundBoard("bg_gold", "流金", listOf(Color(0xFFF6D365), Color(0xFFFDA085)), textColor = Color(0xFF4A3A10)),
)

const val BG_TYPE_NONE = ""
const val BG_TYPE_PRESET = "preset"
const val BG_TYPE_IMAGE = "image"

/**
 * Returns the first board whose id matches, so with duplicate ids the earlier entry wins; an
 * unknown id gives null.
 */
fun postBackgroundBoard(id: String): PostBackgroundBoard? = PostBackgroundBoards.firstOrNull { it.id == id }

/** 背景上内容的主色：文字卡走模板文字色，画板按亮度自动深浅。 */
fun boardContentColor(bgType: String, bgValue: String): Color = when (bgType) {
    // A template match wins over a board match, the same order the surface and swatch use.
    BG_TYPE_PRESET -> {
        val template = postTextCardTemplate(bgValue)
        if (template != null) {
            template.textColor
        } else {
            val board = postBackgroundBoard(bgValue)
            when {
                // A value that matches neither a template nor a board gets the same dark colour as
                // a missing background.
                board == null -> Color(0xFF1F2937)
                board.textColor != null -> board.textColor
                // Boards without an explicit text colour pick one from their average luminance,
                // e.g. colours at 0.9 and 0.5 average 0.7, above 0.62, so content is drawn dark; a
                // board averaging 0.4 gets white.
                boardAverageLuminance(board) > 0.62 -> Color(0xFF1F2937)
                else -> Color.White
            }
        }
    }
    // 图片背景上叠半透明黑底，内容用白。
    BG_TYPE_IMAGE -> Color.White
    else -> Color(0xFF1F2937)
}

/**
 * Averages the weighted RGB luminance of every colour in the board, with channels in the 0–1
 * range, so the result is also between 0 and 1.
 */
private fun boardAverageLuminance(board: PostBackgroundBoard): Double {
    // An empty list counts as fully bright, which makes boardContentColor choose the dark colour.
    if (board.colors.isEmpty()) return 1.0
    return board.colors.sumOf { color ->
        0.299 * color.red + 0.587 * color.green + 0.114 * color.blue
    } / board.colors.size
}

/** 按 bgType/bgValue 渲染背板，并在其上放置内容。 */
@Composable
fun PostBackgroundSurface(
    bgType: String,
    bgValue: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    landscape: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // The board is only looked up when no template matched, so at most one of template and board
    // is non-null.
    val template = if (bgType == BG_TYPE_PRESET) postTextCardTemplate(bgValue) else null
    val board = if (bgType == BG_TYPE_PRESET && template == null) {
        postBackgroundBoard(bgValue)
    } else {
        null
    }
    when {
        // Only a landscape, non-compact surface uses the banner layout; any other template surface
        // uses the frame.
        template != null && landscape && !compact -> TextCardBanner(template = template, modifier = modifier, content = content)
        template != null -> TextCardFrame(template = template, modifier = modifier, compact = compact, content = content)
        board != null -> {
            // A one-colour board is painted as a solid fill because a Compose linear gradient
            // needs at least two colours.
            val boardModifier = if (board.colors.size == 1) {
                modifier.background(board.colors.first())
            } else {
                modifier.background(Brush.linearGradient(board.colors))
            }
            Box(modifier = boardModifier) { content() }
        }
        // A blank image value skips this branch and ends in the plain box, with no scrim.
        bgType == BG_TYPE_IMAGE && bgValue.isNotBlank() -> {
            Box(modifier = modifier) {
                // Box children stack in order, so the image is drawn first, the scrim over it, and
                // the content on top.
                BackgroundImage(scope = this, value = bgValue)
                // 半透明黑底，让白色内容文字在亮图上也清晰。
                Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.25f)))
                content()
            }
        }
        else -> Box(modifier = modifier) { content() }
    }
}

/** 画板色块，圆形渲染。 */
@Composable
fun BackgroundSwatch(
    bgType: String,
    bgValue: String,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
) {
    val template = if (bgType == BG_TYPE_PRESET) postTextCardTemplate(bgValue) else null
    val board = if (bgType == BG_TYPE_PRESET && template == null) {
        postBackgroundBoard(bgValue)
    } else {
        null
    }
    // The white fill and grey circular border show for any background, so a type with no match
    // still shows an empty ring.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color.White)
            .border(1.dp, Color(0xFFE5E7EB), CircleShape)
    ) {
        when {
            template != null -> {
                Box(modifier = Modifier.fillMaxSize().background(Brush.linearGradient(template.background)))
                // The inner card is inset and rounded in proportion to the swatch, e.g. at the
                // default 20dp it is padded 4.4dp with 2.4dp corners and a 0.6dp border.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(size * 0.22f)
                        .clip(RoundedCornerShape(size * 0.12f))
                        .background(template.cardColor)
                        .border(size * 0.03f, template.cardBorder, RoundedCornerShape(size * 0.12f))
                )
            }
            board != null -> {
                val brush = if (board.colors.size == 1) {
                    // The single colour is duplicated to meet the gradient's two-colour minimum,
                    // which gives a flat fill.
                    Brush.linearGradient(listOf(board.colors.first(), board.colors.first()))
                } else {
                    Brush.linearGradient(board.colors)
                }
                Box(modifier = Modifier.fillMaxSize().background(brush))
            }
            bgType == BG_TYPE_IMAGE && bgValue.isNotBlank() -> BackgroundImage(scope = this, value = bgValue)
        }
    }
}

// 本地路径先解码为位图，解不出或远程 URL 走 Coil。
@Composable
private fun BackgroundImage(scope: BoxScope, value: String) {
    // The scope is needed because matchParentSize is only available inside a BoxScope.
    with(scope) {
        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            val local = rememberLocalImageBitmap(value)
            val bitmap = local.value
            // While the local bitmap is null, whether it has not loaded or cannot be decoded,
            // control falls through to AsyncImage with the same value.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
                // Returning here keeps AsyncImage from also drawing over the decoded bitmap.
                return
            }
        }
        AsyncImage(
            model = value,
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )
    }
}
