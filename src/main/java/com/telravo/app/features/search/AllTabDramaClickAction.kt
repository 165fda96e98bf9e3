/*
 * Binds one drama item to its click callback and passes that item when invoked.
 */
package com.telravo.app.features.search

import com.telravo.app.features.drama.DramaItem

private class AllTabDramaClickAction(
    private val onDramaClick: (DramaItem) -> Unit,
    private val item: DramaItem,
) : () -> Unit {
    override fun invoke() {
        onDramaClick(item)
    }
}
