package com.telravo.app.features.profile.mine

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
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

// --- 海报版式常量 ---
private const val CARD_LEFT = 40f
private const val CARD_TOP = 48f
private const val CARD_W = 720f
private const val CARD_H = 900f
/**
 * Margins are symmetric: the right edge is 720 − 40 = 680 and the bottom edge is 900 − 48 = 852.
 */
private const val CARD_RIGHT = CARD_W - CARD_LEFT
private const val CARD_BOTTOM = CARD_H - CARD_TOP
/**
 * The avatar centre sits at y = 154 with radius 70, so it spans y 84 to 224, above the name at
 * 268.
 */
private const val AVATAR_CY = CARD_TOP + 106f
private const val AVATAR_R = 70f
private const val NAME_CY = CARD_TOP + 220f
private const val ID_CY = CARD_TOP + 266f
/**
 * The code spans y 356 to 736 (356 + 380), and the caption sits 50 below it at 786.
 */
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
    // A null avatar leaves the logo painter null. The same painter feeds both the code centre and
    // the card.
    val avatarPainter = avatar?.let { BitmapPainter(it, filterQuality = FilterQuality.High) }
    val qrPainter = QrCodePainter(qrData, cardQrOptions(avatarPainter))
    return QrCardPainter(measurer, qrPainter, avatarPainter, nickname, userNo)
}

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
    // The plain code uses the same value, so both codes draw at the same size within their bounds.
    scale = 0.84f
    logo { avatarLogo(avatarPainter) }
}

/**
 * It uses the same level, colours and scale as the card code, but has no centre logo.
 */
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
    // For example, 0.22 of a 380-unit code is about 84 units across.
    this.size = size
    // 头像四周留出空白，避免压住码点。
    this.padding = QrLogoPadding.Natural(0.06f)
    this.shape = QrLogoShape.circle()
}
