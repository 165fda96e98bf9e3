/*
 * Holds a named background option: a list of colors plus an optional text color.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.ui.graphics.Color

data class PostBackgroundBoard(
    val id: String,
    val name: String,
    val colors: List<Color>,
    val textColor: Color? = null
)
