/*
 * Defines a fixed catalog of decorated text-card looks and the Compose code that paints them
 * behind caller-supplied content. Each template is plain data: gradient stops, card colors, an
 * optional line, grid or dot pattern, tape, sticker, ticket or polaroid style, and one drawn
 * decoration. TextCardFrame fills whatever size it is given and has a compact mode for small
 * thumbnails, while TextCardBanner sizes itself from its constraints. Both stack the same layers
 * in the same order: gradient backdrop, inner card, pattern, ticket perforation, decoration and
 * then content, using offsets that keep text clear of headers and coupon stubs.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Fixed order of the category labels. Every template below uses one of these exact strings as its
 * third argument, so renaming a category means changing both places.
 */
val TextCardCategoryOrder = listOf("手帐卡片", "清新便签", "创意版式", "暗夜系列", "复古胶片", "复古印刷")

/**
 * Entries pass id, display name, category, gradient stops and then four or five colors by
 * position. Every entry with a fifth color also sets a pattern. Ids are looked up by exact match,
 * so they must stay unique and stable.
 */
val PostTextCardTemplates: List<PostTextCardTemplate> = listOf(
    // 手帐卡片
    PostTextCardTemplate("card_bunny_note", "兔兔手帐", "手帐卡片",
        listOf(Color(0xFFFFDDE8), Color(0xFFFFC3D5)), Color(0xFFFFFFFF), Color(0xFFF3A6BC), Color(0xFF4A2733), Color(0xFFFBE4EB),
        pattern = TextCardPattern.LINES, sticker = "🐰"),
    PostTextCardTemplate("card_daisy_note", "奶油雏菊", "手帐卡片",
        listOf(Color(0xFFFFF8DB), Color(0xFFFFE7A3)), Color(0xFFFFFDF8), Color(0xFFF2C94C), Color(0xFF4A3B12), Color(0xFFF8EDC9),
        pattern = TextCardPattern.LINES, tape = true, sticker = "🌼"),
    PostTextCardTemplate("card_sakura", "樱花便签", "手帐卡片",
        listOf(Color(0xFFFDEFF4), Color(0xFFF6DBE6)), Color(0xFFFFFFFF), Color(0xFFEFB7C8), Color(0xFF4A2B35), Color(0xFFFBEDF2),
        pattern = TextCardPattern.LINES, tape = true, tapeColor = Color(0xFFFFD9E4), sticker = "🌸"),
    PostTextCardTemplate("card_cocoa", "可可手帐", "手帐卡片",
        listOf(Color(0xFFF4E8DB), Color(0xFFE8D4BE)), Color(0xFFFFFAF2), Color(0xFFCDAB8C), Color(0xFF412F1F), Color(0xFFF6EEE4),
        pattern = TextCardPattern.LINES, sticker = "☕"),
    PostTextCardTemplate("card_lavender", "紫霞手帐", "手帐卡片",
        listOf(Color(0xFFEFEAFF), Color(0xFFDCD0FF)), Color(0xFFFFFFFF), Color(0xFFC2B2F5), Color(0xFF33264F), Color(0xFFF2ECFF),
        pattern = TextCardPattern.LINES, sticker = "✨"),
    PostTextCardTemplate("card_love_letter", "情书密语", "手帐卡片",
        listOf(Color(0xFFFFF0F2), Color(0xFFFFD9E2)), Color(0xFFFFFDF8), Color(0xFFF2B6C1), Color(0xFF5A2A37), Color(0xFFF7DDE4),
        pattern = TextCardPattern.LINES, tape = true, tapeColor = Color(0xFFFFE3EA), sticker = "💌"),
    // 清新便签
    PostTextCardTemplate("card_mint_note", "薄荷方田", "清新便签",
        listOf(Color(0xFFE2F6EE), Color(0xFFC6EFDE)), Color(0xFFFFFFFF), Color(0xFF9FDCC5), Color(0xFF1F3D33), Color(0xFFE6F6EF),
        pattern = TextCardPattern.LINES, sticker = "🍃"),
    PostTextCardTemplate("card_sky_letter", "晴空信笺", "清新便签",
        listOf(Color(0xFFE3EEFF), Color(0xFFC4DBFF)), Color(0xFFFFFFFF), Color(0xFFA9C7F2), Color(0xFF1E2E45), Color(0xFFEDF3FC),
        pattern = TextCardPattern.LINES, tape = true, sticker = "☁️"),
    PostTextCardTemplate("card_sunset_post", "晚霞明信片", "清新便签",
        listOf(Color(0xFFFFC49B), Color(0xFFFF8F8F)), Color(0xFFFFF9F3), Color(0xFFF7B49A), Color(0xFF4A2B22),
        sticker = "🌅"),
    PostTextCardTemplate("card_forest", "森林便条", "清新便签",
        listOf(Color(0xFFEAF4E5), Color(0xFFD4EBC7)), Color(0xFFFFFDF6), Color(0xFFAED3A2), Color(0xFF28402A), Color(0xFFEAF4E2),
        pattern = TextCardPattern.LINES, sticker = "🌿"),
    PostTextCardTemplate("card_lemon_pop", "柠檬气泡", "清新便签",
        listOf(Color(0xFFFFF6B8), Color(0xFFFFDD78)), Color(0xFFFFFFFF), Color(0xFFF0C93F), Color(0xFF4A3B12), Color(0xFFFFF4CF),
        pattern = TextCardPattern.DOTS, tape = true, tapeColor = Color(0xFFFFF0B8), sticker = "🍋"),
    PostTextCardTemplate("card_coral_sea", "珊瑚海风", "清新便签",
        listOf(Color(0xFFFFE1D6), Color(0xFFFFC1AE)), Color(0xFFFFFEFB), Color(0xFFF4A18C), Color(0xFF4A2A22),
        sticker = "🐚"),
    PostTextCardTemplate("card_dotted_mint", "波点薄荷", "清新便签",
        listOf(Color(0xFFE6FAF3), Color(0xFFCFF3E7)), Color(0xFFFFFFFF), Color(0xFF9FE0CD), Color(0xFF1F3D33), Color(0xFFBFE9DC),
        pattern = TextCardPattern.DOTS, sticker = "🍀"),
    PostTextCardTemplate("card_grid_sky", "方格天空", "清新便签",
        listOf(Color(0xFFEAF4FF), Color(0xFFD3E6FF)), Color(0xFFFFFFFF), Color(0xFFA9C7F2), Color(0xFF1E2E45), Color(0xFFDCE9FA),
        pattern = TextCardPattern.GRID, sticker = "📐"),
    PostTextCardTemplate("card_rainbow", "彩虹气泡", "清新便签",
        listOf(Color(0xFFFFE3E3), Color(0xFFE3E8FF), Color(0xFFD8FFF2)), Color(0xFFFFFFFF), Color(0xFFF0B7CE), Color(0xFF3A2B44), Color(0xFFF3EFFA),
        pattern = TextCardPattern.DOTS, sticker = "🌈"),
    PostTextCardTemplate("card_plain", "简约白卡", "清新便签",
        listOf(Color(0xFFF4F4F6), Color(0xFFECECEF)), Color(0xFFFFFFFF), Color(0xFFE3E4E8), Color(0xFF1F2937)),
    // 暗夜系列
    PostTextCardTemplate("card_night_star", "星夜手帐", "暗夜系列",
        listOf(Color(0xFF2B2F55), Color(0xFF141733)), Color(0xFF262B4D), Color(0xFF4C548A), Color(0xFFF2F3FF), Color(0xFF333A66),
        pattern = TextCardPattern.LINES, sticker = "🌙"),
    PostTextCardTemplate("card_ticket_night", "午夜电影票", "暗夜系列",
        listOf(Color(0xFF1B1B2F), Color(0xFF2D1B3D)), Color(0xFF12121F), Color(0xFF6C5CE7), Color(0xFFF5F3FF),
        sticker = "🎬", style = TextCardStyle.TICKET, accent = Color(0xFFFFD166)),
    PostTextCardTemplate("card_neon", "霓虹全息", "暗夜系列",
        listOf(Color(0xFF06090F), Color(0xFF131A2A)), Color(0xFF0E1526), Color(0xFF7A5CFF), Color(0xFFE9F0FF), Color(0xFF1B2742),
        pattern = TextCardPattern.GRID, sticker = "🌌"),
    PostTextCardTemplate("card_gold_black", "黑金请柬", "暗夜系列",
        listOf(Color(0xFF0B0B0D), Color(0xFF1C1810)), Color(0xFF141414), Color(0xFFD4AF37), Color(0xFFF5E6C8), Color(0xFF242018),
        pattern = TextCardPattern.LINES, sticker = "✨"),
    PostTextCardTemplate("card_chalk", "黑板手写", "暗夜系列",
        listOf(Color(0xFF1E3B2F), Color(0xFF152A22)), Color(0xFF22463A), Color(0xFF3C6B58), Color(0xFFF1F7F2), Color(0xFF2E5A4A),
        pattern = TextCardPattern.GRID, sticker = "✏️"),
    // 复古胶片
    PostTextCardTemplate("card_polaroid", "拍立得照片", "复古胶片",
        listOf(Color(0xFFE9EEF5), Color(0xFFD6DEEA)), Color(0xFFFFFFFF), Color(0xFFDADFE6), Color(0xFF2B2B30),
        sticker = "📷", style = TextCardStyle.POLAROID, accent = Color(0xFFD5DBE3)),
    PostTextCardTemplate("card_kraft", "牛皮纸便条", "复古胶片",
        listOf(Color(0xFFE4D0B0), Color(0xFFD3B98D)), Color(0xFFF3E4C8), Color(0xFFC4A87B), Color(0xFF4A3A21), Color(0xFFE6D3AF),
        pattern = TextCardPattern.LINES, sticker = "📜"),
    PostTextCardTemplate("card_vintage", "复古相片", "复古胶片",
        listOf(Color(0xFFEDE3D0), Color(0xFFD8C8AC)), Color(0xFFFBF3E2), Color(0xFFC6A87C), Color(0xFF4B3B24), Color(0xFFEADCC2),
        pattern = TextCardPattern.LINES, tape = true, tapeColor = Color(0xFFE8D9BC), sticker = "🎞️"),
    // 创意版式
    PostTextCardTemplate("card_film_strip", "胶片负片", "创意版式",
        listOf(Color(0xFF1B1B20), Color(0xFF0D0D11)), Color(0xFF15151A), Color(0xFF33333D), Color(0xFFF4EFE6),
        sticker = "", accent = Color(0xFFFF9E3D), decor = TextCardDecor.FILM_HOLES, style = TextCardStyle.PAPER),
    PostTextCardTemplate("card_coupon", "折扣券", "创意版式",
        listOf(Color(0xFFFFE9E2), Color(0xFFFFD3C4)), Color(0xFFFFFDF9), Color(0xFFF4A28C), Color(0xFF4A2A22),
        accent = Color(0xFFE8482F), decor = TextCardDecor.COUPON),
    PostTextCardTemplate("card_sticky_fold", "折角便签", "创意版式",
        listOf(Color(0xFFFFF4C2), Color(0xFFFFE58A)), Color(0xFFFFF7D6), Color(0xFFE8C96A), Color(0xFF4A3B12),
        sticker = "✏️", accent = Color(0xFFE3B94F), decor = TextCardDecor.FOLDED_CORNER),
    PostTextCardTemplate("card_neon_sign", "霓虹灯牌", "创意版式",
        listOf(Color(0xFF120B1C), Color(0xFF0A0713)), Color(0xFF0D0918), Color(0xFFFF4FD8), Color(0xFFFFF0FF),
        accent = Color(0xFF23E5DB), decor = TextCardDecor.NEON_FRAME),
    PostTextCardTemplate("card_retro_window", "像素窗口", "创意版式",
        listOf(Color(0xFFBFD7EA), Color(0xFF93B8D6)), Color(0xFFEDEDED), Color(0xFF8A8A93), Color(0xFF1F1F24),
        accent = Color(0xFF3B78C3), decor = TextCardDecor.WINDOW_BAR),
    PostTextCardTemplate("card_chat", "聊天记录", "创意版式",
        listOf(Color(0xFFDFF3E6), Color(0xFFC3EACF)), Color(0xFFFFFFFF), Color(0xFFCDE8D5), Color(0xFF1F3D33),
        accent = Color(0xFF34C759), decor = TextCardDecor.CHAT_BUBBLES),
    PostTextCardTemplate("card_vinyl", "黑胶唱片", "创意版式",
        listOf(Color(0xFF2A2A2A), Color(0xFF101010)), Color(0xFF171717), Color(0xFF3A3A3A), Color(0xFFF3EBDD),
        sticker = "🎧", accent = Color(0xFFE8B24A), decor = TextCardDecor.VINYL),
    PostTextCardTemplate("card_calendar", "日历撕页", "创意版式",
        listOf(Color(0xFFFFE7E3), Color(0xFFFFC9C0)), Color(0xFFFFFDFC), Color(0xFFF0B5AC), Color(0xFF402024),
        accent = Color(0xFFE2473B), decor = TextCardDecor.CALENDAR_HEAD),
    // 复古印刷
    PostTextCardTemplate("card_postcard_stamp", "邮票明信片", "复古印刷",
        listOf(Color(0xFFE7E0D2), Color(0xFFD2C7B2)), Color(0xFFFBF6EC), Color(0xFFC9B79A), Color(0xFF3B3021),
        accent = Color(0xFFC0392B), decor = TextCardDecor.POSTCARD_STAMP),
    PostTextCardTemplate("card_envelope", "信封情书", "复古印刷",
        listOf(Color(0xFFF6E7DA), Color(0xFFEAD2BC)), Color(0xFFFFF8EF), Color(0xFFD9B79A), Color(0xFF4A2B22),
        sticker = "💌", accent = Color(0xFFB23A48), decor = TextCardDecor.ENVELOPE_FLAP),
    PostTextCardTemplate("card_sunburst", "复古海报", "复古印刷",
        listOf(Color(0xFFF6D365), Color(0xFFFDA085)), Color(0xFFFFF6E2), Color(0xFFE8B24A), Color(0xFF4A2B12),
        sticker = "🌞", accent = Color(0xFFFF8A3D), decor = TextCardDecor.SUNBURST),
    PostTextCardTemplate("card_newspaper", "报纸剪报", "复古印刷",
        listOf(Color(0xFFEDE7DA), Color(0xFFDDD3BE)), Color(0xFFF7F1E3), Color(0xFFB9AC92), Color(0xFF26211A),
        sticker = "📰", accent = Color(0xFF3B3021), decor = TextCardDecor.NEWSPAPER),
    PostTextCardTemplate("card_passport", "护照印章", "复古印刷",
        listOf(Color(0xFF22304A), Color(0xFF101A2C)), Color(0xFF1B2436), Color(0xFF3E5273), Color(0xFFEAF0FA),
        sticker = "🛂", accent = Color(0xFFC9A227), decor = TextCardDecor.PASSPORT_STAMP),
    PostTextCardTemplate("card_certificate", "荣誉证书", "复古印刷",
        listOf(Color(0xFFF3E9D2), Color(0xFFE6D3AE)), Color(0xFFFFFAF0), Color(0xFFC9A227), Color(0xFF3B3021),
        sticker = "🏆", accent = Color(0xFFC9A227), decor = TextCardDecor.CERT_FRAME)
)

/**
 * Linear scan of the catalog. Returns null for an unknown id, and the first entry wins if ids were
 * ever duplicated.
 */
fun postTextCardTemplate(id: String): PostTextCardTemplate? = PostTextCardTemplates.firstOrNull { it.id == id }

/**
 * Full-size or thumbnail card that fills the size given by modifier. compact swaps every padding,
 * radius, stroke and font size for a smaller value, and drawing helpers receive the same flag so
 * their geometry shrinks to match.
 */
@Composable
fun TextCardFrame(template: PostTextCardTemplate, modifier: Modifier = Modifier, compact: Boolean = false, content: @Composable BoxScope.() -> Unit) {
    // The gradient follows the list order of template.background, so a three-stop list such as the
    // rainbow one blends through all three colors.
    Box(modifier = modifier.background(Brush.linearGradient(template.background))) {
        // The tape is drawn before the inner card, and later Box children paint on top. In full
        // size the card's 14dp inset therefore covers the lower few dp of the 16dp tape strip,
        // making it look stuck under the card edge.
        if (template.tape) {
            // The -3.5 degree tilt and 62% alpha are applied to the tape's own box only, so they
            // do not affect the card or content.
            Box(Modifier.align(Alignment.TopCenter).padding(top = if (compact) 0.dp else 1.dp).size(width = if (compact) 26.dp else 68.dp, height = if (compact) 7.dp else 16.dp).rotate(-3.5f).background(template.tapeColor.copy(alpha = .62f), RoundedCornerShape(2.dp)))
        }
        // clip comes before background and border so the pattern and decoration canvases inside
        // are cut to the same rounded corners. Circles centred on the edges, such as ticket holes
        // and calendar rings, therefore show only their inner half.
        Box(Modifier.fillMaxSize().padding(if (compact) 5.dp else 14.dp).clip(RoundedCornerShape(if (compact) 8.dp else 18.dp)).background(template.cardColor).border(if (compact) 1.dp else 2.dp, template.cardBorder, RoundedCornerShape(if (compact) 8.dp else 18.dp))) {
            // The three canvases share the card's bounds and paint in this order, so decorations
            // sit above ruled lines and all of them sit beneath the content box.
            if (template.pattern != TextCardPattern.NONE) Canvas(Modifier.matchParentSize()) { drawCardPattern(template, compact) }
            if (template.style == TextCardStyle.TICKET) Canvas(Modifier.matchParentSize()) { drawTicket(template, compact) }
            if (template.decor != TextCardDecor.NONE) Canvas(Modifier.matchParentSize()) { drawCardDecor(template, compact) }
            // Pushes content below the header strips painted by drawCardDecor. Full size uses 34dp
            // for the 24dp window bar and 38dp for the 28dp calendar head. In compact mode the bar
            // is 24 × 0.45 = 10.8dp, covered by 14dp.
            val headOffset = when (template.decor) { TextCardDecor.WINDOW_BAR -> if (compact) 14.dp else 34.dp; TextCardDecor.CALENDAR_HEAD -> if (compact) 14.dp else 38.dp; TextCardDecor.NEWSPAPER -> if (compact) 10.dp else 26.dp; else -> 0.dp }
            // Keeps text left of the coupon stub, which starts at 76% of the card width. With an
            // 84dp inset, a card about 350dp wide leaves its text ending near the perforation.
            val couponOffset = if (template.decor == TextCardDecor.COUPON) if (compact) 12.dp else 84.dp else 0.dp
            // The polaroid style reserves a blank bottom band (30dp, or 10dp compact) below the
            // content, like a photo's wide lower margin.
            Box(Modifier.fillMaxSize().padding(top = headOffset, end = couponOffset).then(if (template.style == TextCardStyle.POLAROID) Modifier.padding(bottom = if (compact) 10.dp else 30.dp) else Modifier)) { content() }
        }
        // An empty sticker string, as on the film-strip template and on templates that omit it,
        // skips the emoji entirely.
        if (template.sticker.isNotEmpty()) {
            Text(template.sticker, modifier = Modifier.align(Alignment.TopEnd).padding(top = if (compact) 0.dp else 1.dp, end = if (compact) 1.dp else 8.dp), fontSize = if (compact) 13.sp else 26.sp)
        }
    }
}

/**
 * Self-sizing variant for larger displays. The width is 90% of available width capped at
 * maxCardWidth, and the height grows with content between 150dp and a cap taken from available
 * height. It always draws at full, non-compact scale.
 */
@Composable
fun TextCardBanner(template: PostTextCardTemplate, modifier: Modifier = Modifier, maxHeightRatio: Float = .62f, maxCardHeight: Dp = 420.dp, maxCardWidth: Dp = 520.dp, content: @Composable BoxScope.() -> Unit) {
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // For example, 400dp available gives 360dp, while 700dp gives 630dp, which is capped to
        // 520dp.
        val w = minOf(maxWidth * .90f, maxCardWidth)
        // For example, 800dp of available height times 0.62 gives 496dp, which is capped to the
        // 420dp default.
        val h = minOf(maxHeight * maxHeightRatio, maxCardHeight)
        Box(Modifier.width(w).heightIn(min = 150.dp, max = h).clip(RoundedCornerShape(22.dp)).background(Brush.linearGradient(template.background))) {
            val decor = template.decor
            // The inner card is only as tall as its content plus padding, and the canvases use
            // matchParentSize, so the pattern and decoration scale to the measured text height
            // rather than a fixed box.
            Box(Modifier.align(Alignment.Center).fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(16.dp)).background(template.cardColor).border(2.dp, template.cardBorder, RoundedCornerShape(16.dp))) {
                if (template.pattern != TextCardPattern.NONE) Canvas(Modifier.matchParentSize()) { drawCardPattern(template, false) }
                if (template.style == TextCardStyle.TICKET) Canvas(Modifier.matchParentSize()) { drawTicket(template, false) }
                if (decor != TextCardDecor.NONE) Canvas(Modifier.matchParentSize()) { drawCardDecor(template, false) }
                // These offsets are smaller than in TextCardFrame because the content here already
                // has 22dp of top padding. The window bar needs 16dp more, the calendar head 22dp
                // more and the newspaper rules 8dp more.
                val headOffset = when (decor) { TextCardDecor.WINDOW_BAR -> 16.dp; TextCardDecor.CALENDAR_HEAD -> 22.dp; TextCardDecor.NEWSPAPER -> 8.dp; else -> 0.dp }
                val couponEnd = if (decor == TextCardDecor.COUPON) 58.dp else 0.dp
                // couponEnd widens only the right padding, keeping text off the stub area that
                // drawCardDecor paints at 76% of the width.
                Box(Modifier.fillMaxWidth().padding(start = 24.dp, top = 22.dp + headOffset, end = 24.dp + couponEnd, bottom = 22.dp)) { content() }
            }
            // Unlike in TextCardFrame, the tape and sticker come after the card here, so they
            // paint over its top edge instead of under it.
            if (template.tape) Box(Modifier.align(Alignment.TopCenter).padding(top = 4.dp).size(width = 68.dp, height = 16.dp).rotate(-3.5f).background(template.tapeColor.copy(alpha = .62f), RoundedCornerShape(2.dp)))
            if (template.sticker.isNotEmpty()) Text(template.sticker, modifier = Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 10.dp), fontSize = 26.sp)
        }
    }
}

/**
 * Draws a horizontal dashed tear line near the top of the card, with a round notch at each end. It
 * uses the accent color, or cardBorder when the template has no accent.
 */
private fun DrawScope.drawTicket(template: PostTextCardTemplate, compact: Boolean) {
    val color = template.accent ?: template.cardBorder; val y = (if (compact) 10f else 32f).dp.toPx(); val dash = (if (compact) 3f else 6f).dp.toPx(); val gap = (if (compact) 3f else 5f).dp.toPx(); val stroke = (if (compact) 0.8f else 1.4f).dp.toPx()
    // Dashes repeat every dash + gap: 11dp full size, or 6dp compact. The minOf clamps the final
    // dash to the right edge instead of letting it run past the width.
    var x = 0f; while (x < size.width) { drawLine(color, Offset(x, y), Offset(minOf(x + dash, size.width), y), strokeWidth = stroke); x += dash + gap }
    // The notches are painted in the first gradient stop and centred exactly on the left and right
    // edges. Because the card is clipped, each shows as a half-circle bite through to the
    // backdrop.
    val hole = (if (compact) 3.5f else 8f).dp.toPx(); val bg = template.background.first(); drawCircle(bg, hole, Offset(0f, y)); drawCircle(bg, hole, Offset(size.width, y))
}

/**
 * Fills the card with ruled lines, a square grid or a dot lattice in patternColor, with spacing
 * chosen by the compact flag.
 */
private fun DrawScope.drawCardPattern(template: PostTextCardTemplate, compact: Boolean) {
    val step = (if (compact) 11f else 30f).dp.toPx(); val stroke = (if (compact) 0.6f else 1f).dp.toPx(); val w = size.width; val h = size.height
    when (template.pattern) {
        // Lines start one step down, so none is drawn on the top edge. A 100dp-tall full card gets
        // lines at 30, 60 and 90dp, and 120 fails the bound.
        TextCardPattern.LINES -> { var y = step; while (y < h) { drawLine(template.patternColor, Offset(0f, y), Offset(w, y), strokeWidth = stroke); y += step } }
        // The grid is the LINES loop followed by a second pass of vertical lines at the same step,
        // so the cells are square.
        TextCardPattern.GRID -> { var y = step; while (y < h) { drawLine(template.patternColor, Offset(0f, y), Offset(w, y), strokeWidth = stroke); y += step }; var x = step; while (x < w) { drawLine(template.patternColor, Offset(x, 0f), Offset(x, h), strokeWidth = stroke); x += step } }
        // Dots start half a cell in, so the lattice is centred in its cells. At 26dp spacing a
        // 100dp width gets dots at 13, 39, 65 and 91dp.
        TextCardPattern.DOTS -> { val s = (if (compact) 9f else 26f).dp.toPx(); val r = (if (compact) 0.8f else 1.8f).dp.toPx(); var y = s / 2; while (y < h) { var x = s / 2; while (x < w) { drawCircle(template.patternColor, r, Offset(x, y)); x += s }; y += s } }
        TextCardPattern.NONE -> Unit
    }
}

/**
 * Paints the one decoration named by template.decor. All lengths go through the local scaler, so
 * every shape shrinks uniformly in compact mode. Proportional values such as w * 0.76 stay
 * relative to the card, while fixed ones use dp.
 */
private fun DrawScope.drawCardDecor(template: PostTextCardTemplate, compact: Boolean) {
    // faint is the card border at 45% alpha and serves as the quiet line color. accent again falls
    // back to cardBorder when unset.
    val w = size.width; val h = size.height; val accent = template.accent ?: template.cardBorder; val faint = template.cardBorder.copy(alpha = .45f); val s = if (compact) .45f else 1f
    // compact cards draw every decoration at 45% of its full size
    fun sp(v: Float) = (v * s).dp.toPx()
    when (template.decor) {
        // Draws a desktop-window title bar: a 24dp gray strip with a divider, three 4dp
        // traffic-light dots at 13, 26 and 39dp, and a short accent pill 42dp from the right. The
        // last drawRect outlines the whole card with a 1.5dp stroke.
        TextCardDecor.WINDOW_BAR -> { val bar = sp(24f); drawRect(Color(0xFFD7D7DB), Offset(0f, 0f), Size(w, bar)); drawLine(Color(0xFFA6A6AD), Offset(0f, bar), Offset(w, bar), strokeWidth = sp(1f)); val r = sp(4f); val y = bar / 2; drawCircle(Color(0xFFFF5F57), r, Offset(sp(13f), y)); drawCircle(Color(0xFFFEBC2E), r, Offset(sp(26f), y)); drawCircle(Color(0xFF28C840), r, Offset(sp(39f), y)); drawRoundRect(accent, Offset(w - sp(42f), sp(9f)), Size(sp(28f), sp(6f)), CornerRadius(sp(3f))); drawRect(Color(0xFF8A8A93), Offset(0f, 0f), Size(w, h), style = Stroke(width = sp(1.5f)))
        }
        TextCardDecor.CALENDAR_HEAD -> {
            // The accent header band is 28dp tall. The faint white strip just beneath it gives the
            // band a thin lower edge.
            val head = sp(28f); drawRect(accent, Offset(0f, 0f), Size(w, head)); drawRect(Color.White.copy(alpha = .18f), Offset(0f, head), Size(w, sp(2f)))
            // The binder rings sit at 18% and 82% of the width and are centred on y = 0. The card
            // clip leaves only their lower halves visible, hanging from the top edge.
            for (frac in listOf(0.18f, 0.82f)) { val cx = w * frac; drawCircle(Color(0xFF6E6E6E), sp(6f), Offset(cx, 0f), style = Stroke(width = sp(2f))); drawCircle(Color.White, sp(3f), Offset(cx, 0f)) }
        }
        TextCardDecor.NEWSPAPER -> {
            val black = template.textColor.copy(alpha = .85f); val gray = template.textColor.copy(alpha = .55f)
            // Two masthead rules at 12dp and 18dp, inset 12dp on each side. The heavy 2.4dp rule
            // sits above the thin 0.9dp one.
            drawLine(black, Offset(sp(12f), sp(12f)), Offset(w - sp(12f), sp(12f)), strokeWidth = sp(2.4f))
            drawLine(gray, Offset(sp(12f), sp(18f)), Offset(w - sp(12f), sp(18f)), strokeWidth = sp(0.9f))
            // A dashed column divider at 73% of the width, running from just below the mastheads
            // to 10dp above the bottom.
            val colX = w * 0.73f; drawLine(template.textColor.copy(alpha = .2f), Offset(colX, sp(28f)), Offset(colX, h - sp(10f)), strokeWidth = sp(1f), pathEffect = PathEffect.dashPathEffect(floatArrayOf(sp(3f), sp(3f))))
            // Draws a small halftone block in the bottom-left corner. Rows start at h − 23dp and
            // continue while y < h − 6dp, giving rows at 23, 18, 13 and 8dp above the bottom.
            // Columns run from 10dp to under 45dp, giving seven dots, so there are 4 × 7 dots.
            val dotGap = sp(5f); var y = h - sp(8f) - dotGap * 3; while (y < h - sp(6f)) { var x = sp(10f); while (x < sp(10f) + dotGap * 7) { drawCircle(template.textColor.copy(alpha = .12f), sp(1f), Offset(x, y)); x += dotGap }; y += dotGap }
        }
        TextCardDecor.NONE -> Unit
        // Draws sprocket holes down both side edges, 7dp in. Holes repeat every 18dp from 12dp
        // down, and a hole is drawn only while it fits entirely above the bottom edge.
        TextCardDecor.FILM_HOLES -> { val holeW = sp(6f); val holeH = sp(10f); val gap = sp(8f); val x1 = sp(7f); val x2 = w - sp(7f) - holeW; var y = sp(12f); while (y + holeH < h) { drawRoundRect(Color(0xFFE9E6DF).copy(alpha = .9f), Offset(x1, y), Size(holeW, holeH), CornerRadius(sp(1.6f))); drawRoundRect(Color(0xFFE9E6DF).copy(alpha = .9f), Offset(x2, y), Size(holeW, holeH), CornerRadius(sp(1.6f))); y += holeH + gap } }
        TextCardDecor.COUPON -> {
            // The perforation splits the card at 76% of the width, leaving a stub on the right.
            // Its dashes stop 6dp short of the top and bottom.
            val x = w * 0.76f; drawLine(faint, Offset(x, sp(6f)), Offset(x, h - sp(6f)), strokeWidth = sp(1.4f), pathEffect = PathEffect.dashPathEffect(floatArrayOf(sp(4f), sp(3f))))
            // Half-circle cuts at both ends of the perforation, painted in the first gradient stop
            // like the ticket notches.
            val cutR = sp(5f); val bg = template.background.first(); drawCircle(bg, cutR, Offset(x, 0f)); drawCircle(bg, cutR, Offset(x, h))
            // Each pattern value is a width multiple of 1.1dp. The barcode fills the stub from 9dp
            // right of the perforation to 9dp before the right edge, across the middle 40% of the
            // height.
            val pattern = intArrayOf(1, 2, 1, 1, 3, 1, 2, 1, 1, 2, 3, 1, 1, 2, 1); var bx = x + sp(9f); val maxX = w - sp(9f); val top = h * 0.3f; val bottom = h * 0.7f
            // Even indices are drawn as bars and odd indices act as spaces, but both advance bx
            // plus a 1.6dp gap. An element that would cross maxX is skipped without advancing, so
            // a later, narrower element can still fit.
            for (i in pattern.indices) { val bw = sp(1.1f) * pattern[i]; if (bx + bw > maxX) continue; if (i % 2 == 0) drawRect(template.textColor.copy(alpha = .55f), Offset(bx, top), Size(bw, bottom - top)); bx += bw + sp(1.6f) }
        }
        // Draws a 30dp folded corner at the bottom right. The triangle outside the diagonal is
        // tinted with accent as the shadowed backing, while the triangle inside it is lightened as
        // the turned-up flap. A faint crease follows the shared diagonal.
        TextCardDecor.FOLDED_CORNER -> { val c = sp(30f); val cx = w - c; val cy = h - c; drawPath(Path().apply { moveTo(cx, h); lineTo(w, cy); lineTo(w, h); close() }, accent.copy(alpha = .3f)); drawPath(Path().apply { moveTo(cx, h); lineTo(cx, cy); lineTo(w, cy); close() }, Color.White.copy(alpha = .45f)); drawLine(faint, Offset(cx, h), Offset(w, cy), strokeWidth = sp(0.8f)) }
        // Three stacked rounded outlines make a glow. The first is wide (9dp), faint accent inset
        // 5dp, then a 4dp border-color line at 8dp, then a crisp 1.4dp accent line at 11dp. Later
        // strokes paint over earlier ones, so this order keeps the sharp line on top.
        TextCardDecor.NEON_FRAME -> { for (t in listOf(Triple(sp(5f), sp(9f), accent.copy(alpha = .16f)), Triple(sp(8f), sp(4f), template.cardBorder.copy(alpha = .55f)), Triple(sp(11f), sp(1.4f), accent))) { drawRoundRect(t.third, Offset(t.first, t.first), Size(w - t.first * 2, h - t.first * 2), CornerRadius(sp(12f)), style = Stroke(width = t.second)) } }
        TextCardDecor.POSTCARD_STAMP -> {
            // The stamp is a 38×48dp pale rectangle 10dp from the top-right corner. It has a solid
            // inner frame 4dp in and a 2dp-on/2dp-off dashed outline standing in for the
            // perforated edge.
            val bw = sp(38f); val bh = sp(48f); val bx = w - bw - sp(10f); val by = sp(10f); drawRect(Color(0xFFF6E7C8), Offset(bx, by), Size(bw, bh)); val pad = accent.copy(alpha = .85f); drawRect(pad, Offset(bx + sp(4f), by + sp(4f)), Size(bw - sp(8f), bh - sp(8f)), style = Stroke(width = sp(1f))); drawRect(accent.copy(alpha = .8f), Offset(bx, by), Size(bw, bh), style = Stroke(width = sp(1f), pathEffect = PathEffect.dashPathEffect(floatArrayOf(sp(2f), sp(2f)))))
            // The postmark rings are centred at 30% across and 62% down the stamp. With radii of
            // 16dp and 10dp they overhang the stamp's left edge onto the card.
            val cx = bx + bw * .30f; val cy = by + bh * .62f; drawCircle(accent.copy(alpha = .55f), sp(16f), Offset(cx, cy), style = Stroke(width = sp(1.3f))); drawCircle(accent.copy(alpha = .4f), sp(10f), Offset(cx, cy), style = Stroke(width = sp(0.9f)))
            // Three cancellation lines at cy − 7dp, cy and cy + 7dp. Each runs 14dp long and ends
            // 2dp before the stamp's left edge.
            repeat(3) { i -> val yy = cy - sp(7f) + sp(7f) * i; drawLine(accent.copy(alpha = .4f), Offset(bx - sp(16f), yy), Offset(bx - sp(2f), yy), strokeWidth = sp(0.9f)) }
        }
        TextCardDecor.ENVELOPE_FLAP -> {
            // The top flap is formed by lines from both top corners meeting at the centre, 34%
            // down. The bottom fold uses lines from both bottom corners meeting at 64% down.
            val cx = w / 2f; val cy = h * .34f; drawLine(faint, Offset(0f, 0f), Offset(cx, cy), strokeWidth = sp(1.1f)); drawLine(faint, Offset(w, 0f), Offset(cx, cy), strokeWidth = sp(1.1f)); drawLine(faint, Offset(0f, h), Offset(cx, h * .64f), strokeWidth = sp(1f)); drawLine(faint, Offset(w, h), Offset(cx, h * .64f), strokeWidth = sp(1f))
            // The wax seal sits on the flap point, with a faint white inner disk on top as a
            // highlight.
            drawCircle(accent, sp(11f), Offset(cx, cy)); drawCircle(Color.White.copy(alpha = .35f), sp(6f), Offset(cx, cy))
        }
        TextCardDecor.SUNBURST -> {
            // The rays fan out from a point 20% of the card height above the top edge. The radius
            // is 1.6 times the larger side, so every wedge extends past the card and is cut by the
            // clip.
            val cx = w / 2f; val cy = -h * .2f; val n = 16; val r = maxOf(w, h) * 1.6f
            // Angles step π/16 from 0 to π. Since sin is non-negative there and y grows downward,
            // all 16 wedges spread down across the card. Even wedges use 13% alpha and odd ones
            // 4%, producing alternating stripes.
            for (i in 0 until n) { val a0 = Math.PI * i / n; val a1 = Math.PI * (i + 1) / n; val p = Path().apply { moveTo(cx, cy); lineTo((cos(a0) * r).toFloat() + cx, (sin(a0) * r).toFloat() + cy); lineTo((cos(a1) * r).toFloat() + cx, (sin(a1) * r).toFloat() + cy); close() }; drawPath(p, accent.copy(alpha = if (i % 2 == 0) .13f else .04f)) }
        }
        TextCardDecor.VINYL -> {
            // The record radius is 36% of the shorter side, tucked 10dp in from the bottom-right
            // corner. On a 300×200 px card, rad = 72 and the centre lands at x = 228 − 10dp and y
            // = 128 − 10dp.
            val rad = minOf(w, h) * .36f; val cx = w - rad - sp(10f); val cy = h - rad - sp(10f)
            drawCircle(Color(0xFF0A0A0A), rad, Offset(cx, cy))
            drawCircle(Color(0xFF1E1E1E), rad * .98f, Offset(cx, cy), style = Stroke(width = sp(1.5f)))
            // Four grooves at 62%, 72%, 82% and 92% of the radius lie between the label (28%) and
            // the rim ring (98%).
            for (i in 1..4) drawCircle(Color(0xFF2A2A2A), rad * (.52f + i * .1f), Offset(cx, cy), style = Stroke(width = sp(1f)))
            drawCircle(accent, rad * .28f, Offset(cx, cy)); drawCircle(Color(0xFF0A0A0A), rad * .05f, Offset(cx, cy))
            // A 60° arc from 205° on a circle at 90% of the radius draws a sheen on the record's
            // upper-left. useCenter is false, so it is a stroke rather than a pie slice.
            drawArc(Color.White.copy(alpha = .16f), 205f, 60f, false, Offset(cx - rad * .9f, cy - rad * .9f), Size(rad * 1.8f, rad * 1.8f), style = Stroke(width = sp(2.5f)))
        }
        TextCardDecor.PASSPORT_STAMP -> {
            // The stamp is centred on the card, with its size tied to 30% of the shorter side so
            // it scales with the card.
            val cx = w / 2f; val cy = h / 2f; val rad = minOf(w, h) * .30f
            // Everything inside is rotated −14° about the stamp centre. Only these four shapes
            // tilt; the transform ends with the block.
            withTransform({ rotate(-14f, Offset(cx, cy)) }) {
                drawCircle(accent.copy(alpha = .5f), rad, Offset(cx, cy), style = Stroke(width = sp(2f)))
                drawCircle(accent.copy(alpha = .35f), rad * .78f, Offset(cx, cy), style = Stroke(width = sp(1f), pathEffect = PathEffect.dashPathEffect(floatArrayOf(sp(3f), sp(2.5f)))))
                drawLine(accent.copy(alpha = .4f), Offset(cx - rad * .9f, cy), Offset(cx + rad * .9f, cy), strokeWidth = sp(1f))
                // The vertical stroke reaches 115% of the radius, so it pokes past the outer ring,
                // while the horizontal one stays inside at 90%.
                drawLine(accent.copy(alpha = .25f), Offset(cx, cy - rad * 1.15f), Offset(cx, cy + rad * 1.15f), strokeWidth = sp(.8f))
            }
        }
        TextCardDecor.CHAT_BUBBLES -> {
            val gray = Color(0xFF8E8E93); val fromAccent = accent
            // Draws two faint message bubbles. The first is gray and left-aligned at 40% width.
            // The second uses the accent, starts at 34% of the width and is 48% wide, so it ends
            // at 82%, like a reply. A short gray bar under the first bubble completes the scene.
            drawRoundRect(gray.copy(alpha = .16f), Offset(sp(14f), sp(12f)), Size(w * .40f, sp(22f)), CornerRadius(sp(11f)))
            drawRoundRect(fromAccent.copy(alpha = .18f), Offset(w * .34f, sp(38f)), Size(w * .48f, sp(22f)), CornerRadius(sp(11f)))
            drawRoundRect(gray.copy(alpha = .22f), Offset(sp(14f), sp(46f)), Size(w * .20f, sp(3f)), CornerRadius(sp(1.5f)))
        }
        TextCardDecor.CERT_FRAME -> {
            // A double certificate border: a heavy 2dp accent frame inset 7dp and a thin 0.8dp
            // frame inset 12dp.
            val m = sp(7f); drawRoundRect(accent.copy(alpha = .9f), Offset(m, m), Size(w - m * 2, h - m * 2), CornerRadius(sp(5f)), style = Stroke(width = sp(2f)))
            val m2 = sp(12f); drawRoundRect(accent.copy(alpha = .5f), Offset(m2, m2), Size(w - m2 * 2, h - m2 * 2), CornerRadius(sp(3f)), style = Stroke(width = sp(.8f)))
            // The rosette centre sits 30dp in from the bottom-right corner, so its 12dp medal and
            // 20dp-long ribbons stay inside the inner frame.
            val cx = w - sp(30f); val cy = h - sp(30f)
            // Each ribbon tail is a four-point path with a V notch at its lower end. The second
            // tail mirrors the first across cx, and both are drawn before the medal so it covers
            // their tops.
            val ribbon = Path().apply { moveTo(cx - sp(8f), cy); lineTo(cx - sp(14f), cy + sp(20f)); lineTo(cx - sp(6f), cy + sp(15f)); lineTo(cx - sp(2f), cy + sp(20f)); close() }
            drawPath(ribbon, accent.copy(alpha = .55f))
            val ribbon2 = Path().apply { moveTo(cx + sp(8f), cy); lineTo(cx + sp(14f), cy + sp(20f)); lineTo(cx + sp(6f), cy + sp(15f)); lineTo(cx + sp(2f), cy + sp(20f)); close() }
            drawPath(ribbon2, accent.copy(alpha = .55f))
            drawCircle(accent, sp(12f), Offset(cx, cy)); drawCircle(Color.White.copy(alpha = .45f), sp(8f), Offset(cx, cy), style = Stroke(width = sp(1f)))
        }
    }
}
