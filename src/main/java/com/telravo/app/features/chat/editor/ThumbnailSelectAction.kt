/*
 * Binds a fixed index into a no-argument callback that calls onSelect.
 */
package com.telravo.app.features.chat.editor

internal class ThumbnailSelectAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onSelect(index)
}
