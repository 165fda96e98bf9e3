// Stand-in for qrose's options (io.github.alexzhirkevich:qrose, not served), written from the
// app's calls: the QrOptions builder and the brushes, shapes and levels it sets. The frame, ball
// and pixel shapes are kept but drawn plainly as squares.
package io.github.alexzhirkevich.qrose.options

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.Painter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import io.github.alexzhirkevich.qrose.options.dsl.QrLogoBuilderScope
import io.github.alexzhirkevich.qrose.options.dsl.QrOptionsBuilderScope

class QrOptions(
    val errorCorrectionLevel: QrErrorCorrectionLevel = QrErrorCorrectionLevel.Medium,
    val light: QrBrush = QrBrush(SolidColor(Color.White)),
    val dark: QrBrush = QrBrush(SolidColor(Color.Black)),
    val background: Brush? = null,
    val scale: Float = 1f,
    val shapes: QrShapes = QrShapes(),
    val logo: QrLogo = QrLogo(),
)

fun QrOptions(block: QrOptionsBuilderScope.() -> Unit): QrOptions = QrOptionsBuilderScope().apply(block).build()

enum class QrErrorCorrectionLevel(internal val zxing: ErrorCorrectionLevel) {
    Medium(ErrorCorrectionLevel.M),
    High(ErrorCorrectionLevel.H),
}

class QrBrush(val brush: Brush) {
    companion object
}

fun QrBrush.Companion.solid(color: Color): QrBrush = QrBrush(SolidColor(color))

class QrFrameShape internal constructor() {
    companion object
}

class QrBallShape internal constructor() {
    companion object
}

class QrPixelShape internal constructor() {
    companion object
}

class QrShapes(
    val frame: QrFrameShape = QrFrameShape(),
    val ball: QrBallShape = QrBallShape(),
    val darkPixel: QrPixelShape = QrPixelShape(),
)

fun QrFrameShape.Companion.roundCorners(corner: Float): QrFrameShape = QrFrameShape()

fun QrPixelShape.Companion.roundCorners(radius: Float = .5f): QrPixelShape = QrPixelShape()

fun QrBallShape.Companion.circle(): QrBallShape = QrBallShape()

/** Clip of the centre logo. */
class QrLogoShape internal constructor(val shape: Shape) {
    companion object
}

fun QrLogoShape.Companion.circle(): QrLogoShape = QrLogoShape(CircleShape)

/** Cleared margin around the logo, as a part of the code's side. */
sealed class QrLogoPadding(val size: Float) {
    class Natural(size: Float) : QrLogoPadding(size)
}

class QrLogo(
    val painter: Painter? = null,
    val size: Float = 0.25f,
    val padding: QrLogoPadding = QrLogoPadding.Natural(0f),
    val shape: QrLogoShape = QrLogoShape(RectangleShape),
)

internal fun QrLogoBuilderScope.build() = QrLogo(painter, size, padding, shape)
