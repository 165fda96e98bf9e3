/*
 * Draws the image editor's scene: the base image, the edit ops in list order, an optional
 * in-progress op, and selection boxes. It can draw to the screen through an ImageGeometry or bake
 * the result 1:1 into a bitmap for JPEG export. drawEditorScene is the entry point; drawOps walks
 * the list, sending each run of consecutive mosaic strokes to one layer and every other op through
 * drawSingleOp. Mosaic drawing needs a downscaled source from buildMosaicSource, which the caller
 * builds and passes in. Text and sticker sizes are measured at density 1, so font sizes count as
 * image pixels, and the same measure functions size both the drawn content and its selection box.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

import com.telravo.app.core.media.EditorImageCodec

/**
 * Ops hold image-pixel coordinates and are drawn inside one transform; the selection boxes are
 * drawn after it, in screen coordinates, so their line width and handles keep the same size at any
 * zoom.
 */
fun DrawScope.drawEditorScene(
    base: ImageBitmap,
    ops: List<EditOp>,
    mosaicSource: ImageBitmap,
    textMeasurer: TextMeasurer,
    fontFamily: FontFamily?,
    geometry: ImageGeometry,
    liveOp: EditOp? = null,
    selectedStickerId: Long? = null,
    selectedTextId: Long? = null
) {
    val xform = geometry
    // Scale is applied first, then translation, so image point p lands at offset + p * scale; with
    // scale 0.5 and offset (10, 20), image point (100, 40) is drawn at (60, 40).
    withTransform({
        translate(xform.offset.x, xform.offset.y)
        scale(xform.scale, xform.scale, Offset.Zero)
    }) {
        drawImage(base, dstSize = IntSize(base.width, base.height), filterQuality = FilterQuality.High)

        drawOps(
            ops = ops,
            mosaicSource = mosaicSource,
            base = base,
            textMeasurer = textMeasurer,
            fontFamily = fontFamily
        )

        // The live op is drawn last, so it appears above every committed op; a live mosaic stroke
        // gets its own layer and is not merged with a mosaic run at the end of the list.
        if (liveOp != null) {
            drawSingleOp(liveOp, mosaicSource, textMeasurer, fontFamily, base.width, base.height)
        }
    }

    // Only the committed list is searched, so an id that is missing or belongs to the live op
    // draws no box.
    if (selectedStickerId != null) {
        ops.filterIsInstance<EditOp.Sticker>()
            .firstOrNull { it.id == selectedStickerId }
            ?.let { drawStickerSelection(it, textMeasurer, xform) }
    }
    if (selectedTextId != null) {
        ops.filterIsInstance<EditOp.Text>()
            .firstOrNull { it.id == selectedTextId }
            ?.let { drawTextSelection(it, textMeasurer, fontFamily, xform) }
    }
}

/** 绘制 op 列表：连续 MosaicStroke 为一组，用一次 saveLayer 裁成打码块。 */
private fun DrawScope.drawOps(
    ops: List<EditOp>,
    mosaicSource: ImageBitmap,
    base: ImageBitmap,
    textMeasurer: TextMeasurer,
    fontFamily: FontFamily?
) {
    // An index loop is used because the mosaic branch advances i across a whole run; [Stroke,
    // Mosaic, Mosaic, Text] gives a single op, one group of two, then a single op, so later ops
    // still cover earlier ones.
    var i = 0
    while (i < ops.size) {
        val op = ops[i]
        if (op is EditOp.MosaicStroke) {
            val group = ArrayList<EditOp.MosaicStroke>(4)
            // This stops at the first non-mosaic op and leaves i there, so the outer loop must not
            // increment again in this branch.
            while (i < ops.size && ops[i] is EditOp.MosaicStroke) {
                group.add(ops[i] as EditOp.MosaicStroke)
                i++
            }
            drawMosaicGroup(group, mosaicSource, base.width, base.height)
        } else {
            drawSingleOp(op, mosaicSource, textMeasurer, fontFamily, base.width, base.height)
            i++
        }
    }
}

private fun DrawScope.drawSingleOp(
    op: EditOp,
    mosaicSource: ImageBitmap,
    textMeasurer: TextMeasurer,
    fontFamily: FontFamily?,
    imageW: Int,
    imageH: Int
) {
    when (op) {
        is EditOp.Stroke -> drawBrushStroke(op)
        is EditOp.MosaicStroke -> drawMosaicGroup(listOf(op), mosaicSource, imageW, imageH)
        is EditOp.Text -> drawTextOp(op, textMeasurer, fontFamily)
        is EditOp.Sticker -> drawStickerOp(op, textMeasurer)
    }
}

private fun DrawScope.drawBrushStroke(op: EditOp.Stroke) {
    if (op.points.isEmpty()) return
    // A path with only a moveTo paints nothing, so a one-point stroke becomes a dot whose diameter
    // equals the stroke width, matching the round cap.
    if (op.points.size == 1) {
        drawCircle(color = op.color, radius = op.widthPx / 2f, center = op.points.first())
        return
    }
    val path = buildStrokePath(op.points) ?: return
    drawPath(
        path = path,
        color = op.color,
        style = Stroke(width = op.widthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

/**
 * Joins the points with straight segments and no smoothing; returns null below two points, which
 * callers already handle as a dot or skip.
 */
private fun buildStrokePath(points: List<Offset>): Path? {
    if (points.size < 2) return null
    val path = Path()
    path.moveTo(points.first().x, points.first().y)
    for (k in 1 until points.size) path.lineTo(points[k].x, points[k].y)
    return path
}

private fun DrawScope.drawTextOp(op: EditOp.Text, measurer: TextMeasurer, fontFamily: FontFamily?) {
    if (op.text.isEmpty()) return
    drawText(
        textLayoutResult = measureEditorText(op.text, op.fontSizePx, op.weight, op.color, measurer, fontFamily),
        topLeft = op.topLeft
    )
}

private fun DrawScope.drawStickerOp(op: EditOp.Sticker, measurer: TextMeasurer) {
    if (op.emoji.isEmpty()) return
    val layout = measureEmoji(op.emoji, op.sizePx, measurer)
    // The sticker is centred on op.center: a 40x48 layout at center (100, 100) gets topLeft (80,
    // 76).
    val half = Offset(layout.size.width / 2f, layout.size.height / 2f)
    drawText(textLayoutResult = layout, topLeft = op.center - half)
}

/**
 * With density 1 and font scale 1, sizePx.sp resolves to exactly sizePx pixels, which keeps sizes
 * in image-pixel units.
 */
fun measureEmoji(emoji: String, sizePx: Float, measurer: TextMeasurer): TextLayoutResult =
    measurer.measure(
        text = AnnotatedString(emoji),
        style = TextStyle(fontSize = sizePx.sp),
        density = Density(1f, 1f)
    )

private fun DrawScope.drawStickerSelection(
    sticker: EditOp.Sticker,
    measurer: TextMeasurer,
    xform: ImageGeometry
) {
    val layout = measureEmoji(sticker.emoji, sticker.sizePx, measurer)
    val half = Offset(layout.size.width / 2f, layout.size.height / 2f)
    // The corners are found in image space and then mapped, so the box follows the drawn sticker
    // at any zoom or pan.
    val topLeft = xform.imageToScreen(sticker.center - half)
    val bottomRight = xform.imageToScreen(sticker.center + half)
    drawSelectionBox(topLeft, bottomRight)
}

private fun DrawScope.drawTextSelection(
    op: EditOp.Text,
    measurer: TextMeasurer,
    fontFamily: FontFamily?,
    xform: ImageGeometry
) {
    if (op.text.isEmpty()) return
    val layout = measureEditorText(op.text, op.fontSizePx, op.weight, op.color, measurer, fontFamily)
    val topLeft = xform.imageToScreen(op.topLeft)
    val bottomRight = xform.imageToScreen(op.topLeft + Offset(layout.size.width.toFloat(), layout.size.height.toFloat()))
    drawSelectionBox(topLeft, bottomRight)
}

private fun DrawScope.drawSelectionBox(topLeft: Offset, bottomRight: Offset) {
    val w = bottomRight.x - topLeft.x
    val h = bottomRight.y - topLeft.y
    // A zero or inverted extent, such as from an empty emoji, draws nothing.
    if (w <= 0f || h <= 0f) return
    drawRect(
        color = Color.White.copy(alpha = 0.9f),
        topLeft = topLeft,
        size = Size(w, h),
        style = Stroke(width = 1.5.dp.toPx())
    )
    val r = 4.dp.toPx()
    listOf(
        topLeft,
        Offset(bottomRight.x, topLeft.y),
        Offset(topLeft.x, bottomRight.y),
        bottomRight
    ).forEach { drawCircle(color = Color.White, radius = r, center = it) }
}

/** 生成打码素材：基图缩到长边约 64 像素，绘制时放大即得到块状像素。 */
fun buildMosaicSource(base: ImageBitmap): ImageBitmap {
    // A zero-sized base is returned unchanged. The factor is clamped at 1 so small images are
    // never scaled up: 1920x1080 gives factor 30 and a 64x36 source, while 40x30 gives factor 1
    // and a plain 40x30 copy.
    if (base.width <= 0 || base.height <= 0) return base
    val factor = maxOf(base.width, base.height) / 64f
    val factorChecked = maxOf(1f, factor)
    val smallW = (base.width / factorChecked).roundToInt().coerceAtLeast(1)
    val smallH = (base.height / factorChecked).roundToInt().coerceAtLeast(1)

    // The reduced image is drawn offscreen into a new bitmap through a standalone CanvasDrawScope.
    val out = ImageBitmap(smallW, smallH)
    val scope = CanvasDrawScope()
    scope.draw(
        Density(1f, 1f),
        androidx.compose.ui.unit.LayoutDirection.Ltr,
        Canvas(out),
        Size(smallW.toFloat(), smallH.toFloat())
    ) {
        drawImage(
            base,
            dstSize = IntSize(smallW, smallH),
            filterQuality = FilterQuality.Low
        )
    }
    return out
}

private fun DrawScope.drawMosaicGroup(
    strokes: List<EditOp.MosaicStroke>,
    mosaicSource: ImageBitmap,
    imageW: Int,
    imageH: Int
) {
    // The layer is bounded to the image rect. The strokes are painted black and act only as an
    // alpha mask. The stretched source is then drawn with SrcIn, so it survives only where the
    // mask has alpha. FilterQuality.None scales by nearest neighbour, so a 64-pixel source across
    // 1920 pixels gives 30-pixel blocks. restore composites the result over the base.
    if (strokes.isEmpty() || imageW <= 0 || imageH <= 0) return
    val canvas = drawContext.canvas
    canvas.saveLayer(Rect(0f, 0f, imageW.toFloat(), imageH.toFloat()), Paint())
    for (st in strokes) {
        // Skipping an empty stroke still reaches restore, so the layer stays balanced.
        if (st.points.isEmpty()) continue
        if (st.points.size == 1) {
            drawCircle(color = Color.Black, radius = st.widthPx / 2f, center = st.points.first())
        } else {
            val path = buildStrokePath(st.points) ?: continue
            drawPath(
                path,
                color = Color.Black,
                style = Stroke(width = st.widthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
    }
    drawImage(
        mosaicSource,
        dstSize = IntSize(imageW, imageH),
        blendMode = BlendMode.SrcIn,
        filterQuality = FilterQuality.None
    )
    canvas.restore()
}

/** 把当前编辑场景烘焙为一张与原图同尺寸的位图。 */
fun renderSceneToBitmap(
    base: ImageBitmap,
    ops: List<EditOp>,
    textMeasurer: TextMeasurer,
    fontFamily: FontFamily?
): ImageBitmap {
    // The mosaic source is built only when some op needs it; otherwise base is passed to satisfy
    // the parameter.
    val mosaic = if (ops.any { it is EditOp.MosaicStroke }) buildMosaicSource(base) else base
    // The output matches the base size, and no selection ids or live op are passed, so only
    // committed edits are baked in.
    val out = ImageBitmap(base.width, base.height)
    val scope = CanvasDrawScope()
    scope.draw(
        Density(1f, 1f),
        androidx.compose.ui.unit.LayoutDirection.Ltr,
        Canvas(out),
        Size(base.width.toFloat(), base.height.toFloat())
    ) {
        // 按原图尺寸 1:1 绘制，无偏移。
        val xform = ImageGeometry(
            base.width,
            base.height,
            1f,
            Offset.Zero
        )
        drawEditorScene(
            base = base,
            ops = ops,
            mosaicSource = mosaic,
            textMeasurer = textMeasurer,
            fontFamily = fontFamily,
            geometry = xform
        )
    }
    return out
}

/** 把当前编辑结果编码成 JPEG。 */
fun exportEditedImageJpeg(
    base: ImageBitmap,
    ops: List<EditOp>,
    textMeasurer: TextMeasurer,
    fontFamily: FontFamily?
): ByteArray? = EditorImageCodec.encodeJpeg(
    renderSceneToBitmap(base, ops, textMeasurer, fontFamily),
    90
)

/**
 * Used for both drawing and selection, so the box matches the rendered text; layout size gives the
 * box extent from topLeft, and density 1 keeps fontSizePx in image pixels.
 */
fun measureEditorText(
    text: String,
    fontSizePx: Float,
    weight: TextWeightOption,
    color: Color,
    textMeasurer: TextMeasurer,
    fontFamily: FontFamily?
): TextLayoutResult =
    textMeasurer.measure(
        text = AnnotatedString(text),
        style = TextStyle(
            color = color,
            fontSize = fontSizePx.sp,
            fontWeight = weight.toFontWeight(),
            fontFamily = fontFamily
        ),
        density = Density(1f, 1f)
    )
