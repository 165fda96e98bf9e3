/*
 * Zero-argument click callback that passes its captured item to onClick.
 */
package com.telravo.app.features.drama

private class DramaGridClick(
    private val onClick: (DramaItem) -> Unit,
    private val item: DramaItem,
) : () -> Unit {
    override fun invoke() {
        onClick(item)
    }
}
