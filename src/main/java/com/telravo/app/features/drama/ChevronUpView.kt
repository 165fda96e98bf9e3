/*
 * Custom view that strokes a white upward chevron centred in its bounds, sized from the view's
 * width.
 */
package com.telravo.app.features.drama

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * Canvas 自绘白色「^」箭头。
 */
internal class ChevronUpView(context: Context) : View(context) {
    private val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // The 1.8 stroke width is scaled by screen density, so it keeps the same physical
            // thickness on every screen.
            strokeWidth = resources.displayMetrics.density * 1.8f
            strokeCap = Paint.Cap.ROUND
            color = Color.WHITE
        }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val cy = height.toFloat() / 2f
        // Example: at 100px width, r = 26 and arm = 8.45, so the arms span x 24 to 76 and the apex
        // sits 8.45px above the vertical centre.
        val r = w * 0.26f // 两臂水平半径
        val cx = w / 2f
        val arm = r * 0.65f / 2f // 斜臂垂直半高
        canvas.drawLine(cx - r, cy + arm, cx, cy - arm, paint)
        canvas.drawLine(cx, cy - arm, cx + r, cy + arm, paint)
    }
}
