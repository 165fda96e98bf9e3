/*
 * Renders one cell of the asset grid by taking the asset at index from items and giving
 * WxAssetThumbnail its selection order and two callbacks. Preview writes the asset's position
 * within assets to previewIndex. Selection toggles the asset's membership in selected, and adding
 * is capped by config.maxSelectCount.
 */
package com.telravo.app.features.chat.widgets.wxpicker

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class WxImageGridItem(
    private val items: List<WxAsset>,
    private val selected: SnapshotStateList<WxAsset>,
    private val config: WxPickerConfig,
    private val assets: SnapshotStateList<WxAsset>,
    private val previewIndex: MutableState<Int?>,
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        val asset = items[index]
        val selectedIndex = selected.indexOf(asset)
        // Order is the 1-based position in selected, or -1 when the asset is unselected; for
        // example, the third asset selected shows 3.
        val order = if (selectedIndex >= 0) selectedIndex + 1 else -1
        // An already-selected asset stays enabled at the limit, so it can still be deselected.
        val canSelect = order > 0 || selected.size < config.maxSelectCount
        val onPreview: () -> Unit = remember(asset) {
            { previewIndex.value = assets.indexOf(asset) }
        }
        val onSelect: () -> Unit = remember(order, asset, canSelect) {
            {
                // Selected items are deselected; others are added while the limit allows it.
                if (order > 0) {
                    selected.remove(asset)
                } else if (canSelect) {
                    selected.add(asset)
                }
            }
        }
        WxAssetThumbnail(
            asset = asset,
            selectedOrder = order,
            selectionEnabled = canSelect,
            onPreview = onPreview,
            onSelect = onSelect,
            modifier = Modifier.padding(1.dp),
        )
    }
}
