/*
 * Draws a profile QR card as a Compose Painter: a gradient backdrop, a white rounded card with a
 * soft shadow, a round avatar or a placeholder, centred nickname and ID lines, a QR code and a
 * caption with a dot beside it. buildQrCardPainter wraps the optional bitmap in one BitmapPainter
 * that is used twice, as the round logo in the middle of the QR code (through cardQrOptions and
 * avatarLogo) and as the avatar at the top of the card. All geometry is written in a fixed 720×900
 * design space, which onDraw scales by the real width. Text is measured at density 1, so its sizes
 * stay in the same design units. buildPlainQrPainter gives the same QR styling with no logo and no
 * card.
 */
package com.telravo.app.features.profile.mine

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.github.alexzhirkevich.qrose.QrCodePainter
import io.github.alexzhirkevich.qrose.options.QrBrush
import io.github.alexzhirkevich.qrose.options.QrErrorCorrectionLevel
import io.github.alexzhirkevich.qrose.options.QrLogoPadding
import io.github.alexzhirkevich.qrose.options.QrLogoShape
import io.github.alexzhirkevich.qrose.options.QrOptions
import io.github.alexzhirkevich.qrose.options.circle
import io.github.alexzhirkevich.qrose.options.dsl.QrLogoBuilderScope
import io.github.alexzhirkevich.qrose.options.solid

/**
 * Draws the qr and avatar painters into fixed boxes in design units, so their own intrinsic sizes
 * do not change the layout.
 */
private class QrCardPainter(
    private val measurer: TextMeasurer,
    private val qr: Painter,
    private val avatar: Painter?,
    private val nickname: String,
    private val userNo: String,
) : Painter() {

    /**
     * Reports the design size, so a layout that sizes by intrinsic aspect gets 720:900, which is
     * the ratio onDraw assumes.
     */
    override val intrinsicSize: Size
        get() = Size(720f, 900f)

    override fun DrawScope.onDraw() {
        // Layout is designed on a 720-wide canvas and scaled to the actual width
        val scale = size.width / 720f
        // Both axes use the width-based factor, so the card keeps its shape but fills the height
        // only at a 720:900 ratio; at 360 px wide the scale is 0.5 and the card is 450 px tall.
        withTransform({
            scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)
        }) {
            // Each draw paints over the ones before it, so the backdrop comes first and the white
            // card comes before the avatar and text.
            drawCardBackground()
            drawWhiteCard()
            drawAvatar()
            // The y values are vertical centres: 268 is the card top (48) plus 220, and 314 is 48
            // plus 266.
            drawCenteredText(nickname, y = 268f, style = NameStyle)
            drawCenteredText("ID: $userNo", y = 314f, style = IdStyle)
            drawQrCode()
            drawCaption()
        }
    }

    private fun DrawScope.drawCardBackground() {
        drawRect(
            brush = CardBackground,
            topLeft = Offset.Zero,
            size = Size(720f, 900f),
        )
    }

    private fun DrawScope.drawWhiteCard() {
        val cardSize = Size(640f, 804f)
        // The shadow is the same size as the card but 12 units lower and drawn first, so the white
        // card at y 48 covers all of it except a strip below its bottom edge, which runs from 852
        // to 864.
        drawRoundRect(
            color = Color.Black.copy(alpha = 0.05f),
            topLeft = Offset(40f, 60f),
            size = cardSize,
            cornerRadius = CardCorner,
        )
        drawRoundRect(
            color = Color.White,
            topLeft = Offset(40f, 48f),
            size = cardSize,
            cornerRadius = CardCorner,
        )
    }

    private fun DrawScope.drawAvatar() {
        val center = Offset(360f, 154f)
        // The 78-unit white disc behind the 70-unit avatar leaves an 8-unit white ring; the centre
        // y of 154 is 48 plus 106.
        drawCircle(color = Color.White, radius = 78f, center = center)
        if (avatar != null) {
            // Gives (290, 84), so the 140-unit square is centred on the ring.
            val topLeft = center - Offset(70f, 70f)
            val clipPath = Path().apply {
                addOval(Rect(topLeft, Size(140f, 140f)))
            }
            // Clipping to the oval inscribed in that square makes a square bitmap round.
            clipPath(clipPath) {
                translate(topLeft.x, topLeft.y) {
                    with(avatar) {
                        draw(size = Size(140f, 140f))
                    }
                }
            }
            // Returning here skips the placeholder, so only one of the two avatars is ever drawn.
            return
        }
        // The placeholder disc and its mark share the avatar centre, so an empty avatar sits where
        // a real one would.
        drawCircle(color = Color(0xFFE5E7EB), radius = 70f, center = center)
        drawCenteredText("?", y = 154f, style = AvatarPlaceholderStyle)
    }

    private fun DrawScope.drawQrCode() {
        // Left 170 centres the 380-unit square (170 + 380 + 170 = 720); it spans y 356 to 736, and
        // 356 is 48 plus 308.
        translate(left = 170f, top = 356f) {
            with(qr) {
                draw(size = Size(380f, 380f))
            }
        }
    }

    private fun DrawScope.drawCaption() {
        val caption = "扫一扫二维码，添加我为好友"
        val layout = measure(caption, CaptionStyle)
        val x = (720f - layout.size.width) / 2f
        // Centres the caption vertically on y 786 (48 plus 738) and horizontally on the 720 width.
        val y = 786f - layout.size.height / 2f
        drawText(layout, topLeft = Offset(x, y))
        // The dot sits 22 units left of the caption's left edge, on the same centre line, so it
        // moves with the caption's measured width.
        drawCircle(
            color = Color(0xFF10B981),
            radius = 7f,
            center = Offset(x - 22f, 786f),
        )
    }

    private fun DrawScope.drawCenteredText(
        text: String,
        y: Float,
        style: TextStyle,
    ): Float {
        val layout = measure(text, style)
        // A 200-unit-wide layout gives x = 260; the vertical offset then turns y from a centre
        // into a top edge.
        val x = (720f - layout.size.width) / 2f
        drawText(layout, topLeft = Offset(x, y - layout.size.height / 2f))
        return layout.size.width.toFloat()
    }

    private fun measure(text: String, style: TextStyle): TextLayoutResult =
        measurer.measure(
            text = text,
            style = style,
            density = Density(density = 1f, fontScale = 1f),
        )
}

// --- 海报版式常量 ---
private const val CARD_LEFT = 40f

private const val CARD_TOP = 48f

private const val CARD_W = 720f

private const val CARD_H = 900f

/**
 * Evaluates to 680, the right edge that mirrors the 40-unit left margin.
 */
private const val CARD_RIGHT = CARD_W - CARD_LEFT

/**
 * Evaluates to 852, the bottom of the 804-tall white card drawn at y 48.
 */
private const val CARD_BOTTOM = CARD_H - CARD_TOP

private const val AVATAR_CY = CARD_TOP + 106f

private const val AVATAR_R = 70f

private const val NAME_CY = CARD_TOP + 220f

private const val ID_CY = CARD_TOP + 266f

private const val QR_TOP = CARD_TOP + 308f

private const val QR_SIZE = 380f

private const val CAPTION_CY = CARD_TOP + 738f

private const val CAPTION_TEXT = "扫一扫二维码，添加我为好友"

internal val CardCorner = CornerRadius(40f)

internal val CardBackground = Brush.verticalGradient(listOf(Color(0xFFEEF2FF), Color(0xFFF8F6FF)))

internal val NameStyle = TextStyle(color = Color(0xFF1F2937), fontSize = 36.sp, fontWeight = FontWeight.Bold)

internal val IdStyle = TextStyle(color = Color(0xFF9CA3AF), fontSize = 24.sp)

internal val CaptionStyle = TextStyle(color = Color(0xFF9CA3AF), fontSize = 22.sp)

internal val AvatarPlaceholderStyle = TextStyle(color = Color(0xFF9CA3AF), fontSize = 46.sp, fontWeight = FontWeight.Bold)

/** 绘制二维码名片：avatar 为已加载好的头像位图，可为 null；有头像时二维码中心为圆形头像。 */
fun buildQrCardPainter(
    measurer: TextMeasurer,
    qrData: String,
    nickname: String,
    userNo: String,
    avatar: ImageBitmap?,
): Painter {
    // High filter quality smooths the bitmap when it is scaled into the 140-unit avatar and into
    // the QR logo; this one painter instance is shared by both.
    val avatarPainter = avatar?.let { BitmapPainter(it, filterQuality = FilterQuality.High) }
    val qrPainter = QrCodePainter(qrData, cardQrOptions(avatarPainter))
    return QrCardPainter(measurer, qrPainter, avatarPainter, nickname, userNo)
}

/**
 * Same error correction, colours, background and scale as the card code, but with no logo block.
 */
fun buildPlainQrPainter(qrData: String): Painter = QrCodePainter(qrData, plainQrOptions())

private fun cardQrOptions(avatarPainter: Painter?) = QrOptions {
    // High：可容忍约 30% 损坏，中心放上圆形头像后仍可识别。
    errorCorrectionLevel = QrErrorCorrectionLevel.High
    colors {
        // 白底黑码。
        light = QrBrush.solid(Color.White)
        dark = QrBrush.solid(Color.Black)
    }
    background { fill = SolidColor(Color.White) }
    scale = 0.84f
    // Passes the avatar painter through as it is, null included.
    logo { avatarLogo(avatarPainter) }
}

private fun plainQrOptions() = QrOptions {
    errorCorrectionLevel = QrErrorCorrectionLevel.High
    colors {
        light = QrBrush.solid(Color.White)
        dark = QrBrush.solid(Color.Black)
    }
    background { fill = SolidColor(Color.White) }
    scale = 0.84f
}

/**
 * 裁成圆形的头像 Painter（名片内圆形头像用）。
 */
fun Painter.circleClipped(): Painter = CircleClipPainter(this)

/**
 * 把 [painter] 作为二维码中心的圆形头像。
 * [size]：头像占二维码边长比例。
 */
fun QrLogoBuilderScope.avatarLogo(painter: Painter?, size: Float = 0.22f) {
    this.painter = painter
    this.size = size
    // 头像四周留出空白，避免压住码点。
    this.padding = QrLogoPadding.Natural(0.06f)
    // The round logo shape matches the round avatar drawn at the top of the card.
    this.shape = QrLogoShape.circle()
}
