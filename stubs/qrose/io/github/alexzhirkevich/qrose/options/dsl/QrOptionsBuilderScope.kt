// Stand-in for qrose's builder scopes (io.github.alexzhirkevich:qrose, not served), written from
// the app's QrOptions { shapes { } colors { } background { } logo { } } blocks.
package io.github.alexzhirkevich.qrose.options.dsl

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.painter.Painter
import io.github.alexzhirkevich.qrose.options.QrBallShape
import io.github.alexzhirkevich.qrose.options.QrBrush
import io.github.alexzhirkevich.qrose.options.QrErrorCorrectionLevel
import io.github.alexzhirkevich.qrose.options.QrFrameShape
import io.github.alexzhirkevich.qrose.options.QrLogoPadding
import io.github.alexzhirkevich.qrose.options.QrLogoShape
import io.github.alexzhirkevich.qrose.options.QrOptions
import io.github.alexzhirkevich.qrose.options.QrPixelShape
import io.github.alexzhirkevich.qrose.options.QrShapes
import io.github.alexzhirkevich.qrose.options.build

class QrOptionsBuilderScope {
    var errorCorrectionLevel: QrErrorCorrectionLevel = QrErrorCorrectionLevel.Medium
    var scale: Float = 1f
    private val shapes = QrShapesBuilderScope()
    private val colors = QrColorsBuilderScope()
    private val background = QrBackgroundBuilderScope()
    private val logo = QrLogoBuilderScope()

    fun shapes(block: QrShapesBuilderScope.() -> Unit) = shapes.block()
    fun colors(block: QrColorsBuilderScope.() -> Unit) = colors.block()
    fun background(block: QrBackgroundBuilderScope.() -> Unit) = background.block()
    fun logo(block: QrLogoBuilderScope.() -> Unit) = logo.block()

    internal fun build() = QrOptions(
        errorCorrectionLevel, colors.light, colors.dark, background.fill, scale,
        QrShapes(shapes.frame, shapes.ball, shapes.darkPixel), logo.build(),
    )
}

class QrShapesBuilderScope {
    var frame: QrFrameShape = QrShapes().frame
    var ball: QrBallShape = QrShapes().ball
    var darkPixel: QrPixelShape = QrShapes().darkPixel
}

class QrColorsBuilderScope {
    var light: QrBrush = QrOptions().light
    var dark: QrBrush = QrOptions().dark
}

class QrBackgroundBuilderScope {
    var fill: Brush? = null
}

class QrLogoBuilderScope {
    var painter: Painter? = null
    var size: Float = 0.25f
    var padding: QrLogoPadding = QrLogoPadding.Natural(0f)
    var shape: QrLogoShape = QrLogoShape(RectangleShape)
}
