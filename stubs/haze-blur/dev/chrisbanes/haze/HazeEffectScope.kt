// Stand-in for the part of haze (dev.chrisbanes.haze:haze-blur, not served) that the app calls
// beyond the served haze-android 2.0.0: Modifier.hazeEffect(state) { visualEffect = … }. The block
// fills a HazeEffectScope; the effect it leaves is handed to 2.0.0's hazeEffect(factory, input,
// style), which draws the sources of [state] behind this node.
package dev.chrisbanes.haze

import androidx.compose.ui.Modifier

/** An effect that a hazeEffect block can install, such as BlurVisualEffect. */
interface VisualEffect {
    fun modifier(state: HazeState): Modifier
}

class HazeEffectScope {
    var visualEffect: VisualEffect? = null
}

fun Modifier.hazeEffect(state: HazeState, block: HazeEffectScope.() -> Unit): Modifier {
    val effect = HazeEffectScope().apply(block).visualEffect ?: return this
    return then(effect.modifier(state))
}
