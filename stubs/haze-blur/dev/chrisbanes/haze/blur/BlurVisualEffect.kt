// Stand-in for haze's blur effect (dev.chrisbanes.haze.blur, haze-blur not served), written from
// the app's hazeEffect blocks: blurRadius, noiseFactor and colorEffects. Rendering is handed to
// the served haze-android 2.0.0: the sources are drawn through a blurred graphics layer (API 31+;
// unblurred below), then each tint on top. The noise is not drawn.
package dev.chrisbanes.haze.blur

import android.os.Build
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeEffectDrawScope
import dev.chrisbanes.haze.HazeEffectFactory
import dev.chrisbanes.haze.HazeEffectRenderer
import dev.chrisbanes.haze.HazeEffectRuntimeDrawScope
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeSourceSelection
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.VisualEffect
import dev.chrisbanes.haze.hazeEffect

class BlurVisualEffect : VisualEffect {
    var blurRadius: Dp = 20.dp
    /**
     * The app's blocks can set this, but the renderer never reads it; haze's own blur effect
     * overlays a noise texture at this strength.
     */
    var noiseFactor: Float = 0f
    var colorEffects: List<HazeColorEffect> = emptyList()

    override fun modifier(state: HazeState): Modifier =
        Modifier.hazeEffect(BlurFactory, HazeInput.Sources(state, HazeSourceSelection.All), this)
}

sealed interface HazeColorEffect {
    class TintColor(val color: Color, val blendMode: BlendMode = DefaultBlendMode) : HazeColorEffect

    companion object {
        val DefaultBlendMode: BlendMode = BlendMode.SrcOver
        @get:JvmName("defaultBlendMode")
        val defaultBlendMode: BlendMode get() = DefaultBlendMode
        fun tint(color: Color): HazeColorEffect = TintColor(color, DefaultBlendMode)
    }
}

private object BlurFactory : HazeEffectFactory<BlurVisualEffect> {
    override fun createRenderer(): HazeEffectRenderer<BlurVisualEffect> = BlurRenderer()
}

private class BlurRenderer : HazeEffectRenderer<BlurVisualEffect> {
    private var layer: GraphicsLayer? = null

    override fun HazeEffectDrawScope.draw(style: BlurVisualEffect) {
        val runtime = this
        if (runtime is HazeEffectRuntimeDrawScope && Build.VERSION.SDK_INT >= 31) {
            val l = layer ?: runtime.requireGraphicsContext().createGraphicsLayer().also { layer = it }
            val radius = style.blurRadius.toPx()
            l.renderEffect = BlurEffect(radius, radius, TileMode.Clamp)
            l.record(IntSize(size.width.toInt(), size.height.toInt())) {
                val target = this
                with(runtime) { target.drawInput() }
            }
            drawLayer(l)
        } else {
            drawInput()
        }
        for (effect in style.colorEffects) {
            if (effect is HazeColorEffect.TintColor) drawRect(effect.color, blendMode = effect.blendMode)
        }
    }

    override fun dispose() {
        layer = null
    }
}
