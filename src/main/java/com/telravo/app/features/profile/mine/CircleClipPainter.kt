/*
 * Draws a delegate Painter through a circular clip: each draw intersects the canvas clip with a
 * circle centred in the area, then the delegate paints the full area inside that circle.
 */
package com.telravo.app.features.profile.mine

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.drawscope.withTransform

/**
 * 自定义 Painter：在 [onDraw] 里用 path 把画布裁成圆形后再让 [delegate] 画。
 */
class CircleClipPainter(private val delegate: Painter) : Painter() {

    override val intrinsicSize: Size
        get() = Size(1f, 1f)

    override fun DrawScope.onDraw() {
        // The shorter side sets the circle, so a 100x60 area gives radius 30 and a 60-wide centred
        // circle, while the delegate still fills all of 100x60.
        val radius = size.minDimension / 2f
        val clipPath = Path().apply {
            addOval(
                androidx.compose.ui.geometry.Rect(
                    center - Offset(radius, radius),
                    Size(radius * 2f, radius * 2f),
                ),
            )
        }
        // 裁剪只作用于 delegate 的绘制，结束后恢复画布
        withTransform(
            transformBlock = { clipPath(clipPath, clipOp = androidx.compose.ui.graphics.ClipOp.Intersect) },
            drawBlock = {
                with(delegate) { draw(size) }
            },
        )
    }
}
