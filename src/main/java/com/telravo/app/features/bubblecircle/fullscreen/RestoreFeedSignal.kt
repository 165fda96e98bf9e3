/*
 * Bundles feed size, position, scroll and paging flags into one value.
 */
package com.telravo.app.features.bubblecircle.fullscreen

internal data class RestoreFeedSignal(
    val size: Int,
    val top: Boolean,
    val scrolling: Boolean,
    val canLoadMore: Boolean,
    val loading: Boolean,
)
