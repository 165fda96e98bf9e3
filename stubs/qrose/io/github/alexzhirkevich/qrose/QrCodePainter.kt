// Stand-in for qrose (io.github.alexzhirkevich:qrose, not served), written from the app's calls:
// a Painter that draws a real QR code. ZXing encodes the data; the module matrix is drawn as plain
// squares in the chosen colours, with the optional centre logo on a cleared patch.
package io.github.alexzhirkevich.qrose

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.encoder.Encoder
import io.github.alexzhirkevich.qrose.options.QrOptions
import java.io.ByteArrayOutputStream

enum class ImageFormat { PNG }

class QrCodePainter(
    val data: String,
    val options: QrOptions = QrOptions(),
) : Painter() {

    private val matrix by lazy {
        Encoder.encode(data, options.errorCorrectionLevel.zxing, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix
    }

    // Square, so an Image sized on one side only keeps the code square.
    override val intrinsicSize: Size = Size(512f, 512f)

    override fun DrawScope.onDraw() {
        options.background?.let { drawRect(it) }
        val n = matrix.width
        val side = size.minDimension * options.scale
        val cell = side / n
        val origin = Offset((size.width - side) / 2, (size.height - side) / 2)
        drawRect(options.light.brush, origin, Size(side, side))
        val dark = Path()
        // Every module becomes one plain square, and the options carry no shape settings. qrose
        // itself draws pixels, eye frames and eye balls in the shapes its options choose.
        for (y in 0 until n) for (x in 0 until n) {
            if (matrix.get(x, y).toInt() == 1) {
                dark.addRect(androidx.compose.ui.geometry.Rect(Offset(origin.x + x * cell, origin.y + y * cell), Size(cell, cell)))
            }
        }
        drawPath(dark, options.dark.brush)
        val logo = options.logo
        val logoPainter = logo.painter ?: return
        val logoSide = side * logo.size
        val padded = logoSide + 2 * side * logo.padding.size
        val patch = Path().apply {
            addOutline(logo.shape.shape.createOutline(Size(padded, padded), layoutDirection, this@onDraw))
            translate(Offset((size.width - padded) / 2, (size.height - padded) / 2))
        }
        drawPath(patch, options.light.brush)
        val logoClip = Path().apply {
            addOutline(logo.shape.shape.createOutline(Size(logoSide, logoSide), layoutDirection, this@onDraw))
        }
        translate((size.width - logoSide) / 2, (size.height - logoSide) / 2) {
            clipPath(logoClip) { with(logoPainter) { draw(Size(logoSide, logoSide)) } }
        }
    }
}

@Composable
fun rememberQrCodePainter(data: String): Painter = remember(data) { QrCodePainter(data) }

/** Draws this painter into a [width]×[height] bitmap and encodes it as [format]. */
fun Painter.toByteArray(width: Int, height: Int, format: ImageFormat = ImageFormat.PNG): ByteArray {
    val bitmap = ImageBitmap(width, height)
    val size = Size(width.toFloat(), height.toFloat())
    CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(bitmap), size) {
        with(this@toByteArray) { draw(size) }
    }
    val compress = when (format) {
        ImageFormat.PNG -> Bitmap.CompressFormat.PNG
    }
    return ByteArrayOutputStream().also { bitmap.asAndroidBitmap().compress(compress, 100, it) }.toByteArray()
}
