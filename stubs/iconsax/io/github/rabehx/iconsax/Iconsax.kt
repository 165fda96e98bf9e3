// Stand-in for the Iconsax icon set (io.github.rabehx:iconsax-compose, not served), written from
// the app's imports: the Iconsax object with its style objects, and one placeholder builder.
// The art is missing: every icon is one solid shape, tinted by the caller like any ImageVector.
package io.github.rabehx.iconsax

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

object Iconsax {
    object Outline
    object Filled
    object Linear
    object Boldline
}

private val cache = HashMap<String, ImageVector>()

/**
 * Placeholder icon for [name] on a 24×24 grid: arrows are triangles pointing their way, circle and
 * square icons are a circle or a square, the rest a circle, square or diamond picked by name.
 */
internal fun placeholderIcon(name: String): ImageVector = synchronized(cache) {
    cache.getOrPut(name) {
        val p = PathBuilder()
        fun poly(vararg xy: Float) {
            p.moveTo(xy[0], xy[1])
            for (i in 2 until xy.size step 2) p.lineTo(xy[i], xy[i + 1])
            p.close()
        }
        when {
            "Circle" in name || "Cricle" in name -> Unit
            "Square" in name -> poly(4f, 4f, 20f, 4f, 20f, 20f, 4f, 20f)
            "Left" in name || name == "Undo" -> poly(16f, 4f, 16f, 20f, 6f, 12f)
            "Right" in name || name == "Play" -> poly(8f, 4f, 18f, 12f, 8f, 20f)
            "Up" in name -> poly(4f, 16f, 20f, 16f, 12f, 6f)
            "Down" in name -> poly(4f, 8f, 20f, 8f, 12f, 18f)
            name.hashCode().mod(3) == 1 -> poly(4f, 4f, 20f, 4f, 20f, 20f, 4f, 20f)
            name.hashCode().mod(3) == 2 -> poly(12f, 3f, 21f, 12f, 12f, 21f, 3f, 12f)
        }
        if (p.nodes.isEmpty()) {
            p.moveTo(4f, 12f)
            p.arcToRelative(8f, 8f, 0f, true, true, 16f, 0f)
            p.arcToRelative(8f, 8f, 0f, true, true, -16f, 0f)
            p.close()
        }
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(p.nodes, fill = SolidColor(Color.Black))
            .build()
    }
}
