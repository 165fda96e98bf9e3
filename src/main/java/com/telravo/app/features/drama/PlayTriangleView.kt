/*
 * Draws a filled, anti-aliased white triangle pointing right, sized from the view's current width
 * and height on every draw.
 */
package com.telravo.app.features.drama

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** 播放按钮：绘制白色实心三角。 */
internal class PlayTriangleView(context: Context) : View(context) {
    /**
     * The paint is built once and reused for every onDraw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFFFFFFFF.toInt()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // For a 100×100 view the base sits at x 24 from y 18 to 82, and the tip is at (78, 50),
        // centred vertically.
        val halfH = h * 0.32f
        val left = w * 0.24f
        val tip = w * 0.78f
        val path = Path().apply {
            moveTo(left, h / 2f - halfH)
            lineTo(tip, h / 2f)
            lineTo(left, h / 2f + halfH)
            close()
        }
        canvas.drawPath(path, paint)
    }
}
