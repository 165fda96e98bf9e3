/*
 * Lists the background patterns for a text card; NONE is the template default.
 */
package com.telravo.app.features.bubblecircle

enum class TextCardPattern {
    NONE,
    LINES,
    DOTS,
    GRID
}
