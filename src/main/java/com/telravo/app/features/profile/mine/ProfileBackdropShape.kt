/*
 * Builds the profile backdrop outline by converting the dp constants to pixels with the given
 * density and wrapping the backdropSilhouette path; layoutDirection is ignored, so right-to-left
 * layouts get the same shape.
 */
package com.telravo.app.features.profile.mine

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

// 背景外形：由 backdropSilhouette 生成，主体高度为总高减去 CARD_WRAP。
internal object ProfileBackdropShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val wrapH = with(density) { CARD_WRAP.toPx() }
        // For example, a 300px-tall box with a 40px wrap leaves a 260px body.
        val bodyH = size.height - wrapH
        val insetX = with(density) { STATS_SIDE_INSET.toPx() }
        val taper = with(density) { WRAP_TAPER.toPx() }
        return Outline.Generic(
            backdropSilhouette(size.width, bodyH, insetX, wrapH, taper)
        )
    }
}
