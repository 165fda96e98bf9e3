package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.ui.graphics.Color
import com.telravo.app.api.model.BubbleCapInsets

/** Caches the text color for each bubble skin, keyed by display URL + cap insets. */
object BubbleSkinTextColorCache {
    private val cache = mutableMapOf<String, Color>()

    /**
     * The same URL with different insets gets its own entry, e.g. "u|4,4,8,8" versus "u|4,4,8,9".
     */
    fun buildKey(displayUrl: String, capInsets: BubbleCapInsets): String = "$displayUrl|${capInsets.left},${capInsets.right},${capInsets.top},${capInsets.bottom}"

    fun get(key: String): Color? = cache[key]

    fun set(key: String, color: Color) {
        cache[key] = color
    }
}
