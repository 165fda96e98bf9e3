/*
 * Paints its whole bounds with a single rectangle. The paint carries a vertical gradient that is
 * rebuilt on every bounds change, so the fade always matches the current height.
 */
package com.telravo.app.features.drama

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * 顶部渐隐的纯色遮罩：从透明渐变到 [color]，渐变占高度的 [fadeFraction]，其下为实色。
 * 用来替换 SDK 入口栏生硬的底色。
 */
internal class FadeScrimDrawable(private val color: Int, private val fadeFraction: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onBoundsChange(bounds: Rect) {
        // With top 0, height 200 and fadeFraction 0.3, the fade ends at y = 60.
        val fadeEnd = bounds.top + bounds.height() * fadeFraction
        // The start colour keeps the RGB but clears the alpha, so the fade changes opacity and not
        // hue. CLAMP repeats the solid end colour for everything below fadeEnd.
        paint.shader = LinearGradient(
            0f, bounds.top.toFloat(), 0f, fadeEnd,
            color and 0x00FFFFFF, color, Shader.TileMode.CLAMP,
        )
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(bounds, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Reported as TRANSLUCENT because the top of the scrim is partly transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
