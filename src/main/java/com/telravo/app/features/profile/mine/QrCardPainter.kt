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

private class QrCardPainter(
    private val measurer: TextMeasurer,
    private val qr: Painter,
    private val avatar: Painter?,
    private val nickname: String,
    private val userNo: String,
) : Painter() {

    override val intrinsicSize: Size
        get() = Size(720f, 900f)

    override fun DrawScope.onDraw() {
        // Layout is designed on a 720-wide canvas and scaled to the actual width
        val scale = size.width / 720f
        withTransform({
            scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)
        }) {
            drawCardBackground()
            drawWhiteCard()
            drawAvatar()
            // The y values are the text's vertical centre, not its top.
            drawCenteredText(nickname, y = 268f, style = NameStyle)
            drawCenteredText("ID: $userNo", y = 314f, style = IdStyle)
            drawQrCode()
            drawCaption()
        }
    }

    private fun DrawScope.drawCardBackground() {
        drawRect(
            color = CardBackground,
            topLeft = Offset.Zero,
            size = Size(720f, 900f),
        )
    }

    private fun DrawScope.drawWhiteCard() {
        val cardSize = Size(640f, 804f)
        // A faint copy sits 12 units lower so it shows below the white card as a shadow.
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
        // The radius of 78 against the avatar's 70 leaves an 8-unit white ring.
        drawCircle(color = Color.White, radius = 78f, center = center)
        if (avatar != null) {
            // This gives (290, 84), so the 140 square is centred on (360, 154).
            val topLeft = center - Offset(70f, 70f)
            val clipPath = Path().apply {
                addOval(Rect(topLeft, Size(140f, 140f)))
            }
            clipPath(clipPath) {
                // The painter draws from the origin, so it is moved into place before the oval
                // clip applies.
                translate(topLeft.x, topLeft.y) {
                    with(avatar) {
                        draw(size = Size(140f, 140f))
                    }
                }
            }
            // With an avatar present, the grey placeholder is skipped.
            return
        }
        drawCircle(color = Color(0xFFE5E7EB), radius = 70f, center = center)
        drawCenteredText("?", y = 154f, style = AvatarPlaceholderStyle)
    }

    private fun DrawScope.drawQrCode() {
        // This is centred horizontally: 170 + 380 + 170 = 720. It ends at y 736.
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
        val y = 786f - layout.size.height / 2f
        drawText(layout, topLeft = Offset(x, y))
        // The dot sits 22 units left of the caption's first character, on its centre line.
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
        val x = (720f - layout.size.width) / 2f
        drawText(layout, topLeft = Offset(x, y - layout.size.height / 2f))
        return layout.size.width.toFloat()
    }

    /**
     * Measuring at density 1 and font scale 1 keeps text in canvas units, so only the onDraw scale
     * resizes it.
     */
    private fun measure(text: String, style: TextStyle): TextLayoutResult =
        measurer.measure(
            text = text,
            style = style,
            density = Density(density = 1f, fontScale = 1f),
        )
}
