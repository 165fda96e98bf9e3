/*
 * Builds a 24dp stroked arrow vector lazily on first access and then reuses that same instance,
 * with round caps and joins on a 1.8 stroke.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** 「转发」弧线箭头图标。 */
val CircleForwardArrowIcon: ImageVector by lazy {
    // The path has two subpaths: a curve rising from the lower left into a horizontal line ending
    // at 20.5, 8.5, and a chevron whose tip meets that same point.
    ImageVector.Builder(
        name = "CircleForwardArrow",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathParser().parsePathString(
            "M3 18.5 C3 12.8 6.8 8.5 12.5 8.5 L20.5 8.5 " +
                "M15.5 3.5 L20.5 8.5 L15.5 13.5",
        ).toNodes(),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}
