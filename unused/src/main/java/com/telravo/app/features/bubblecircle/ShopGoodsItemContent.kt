/*
 * Composes one row of a lazy goods list. It reads the item at the index as a ShopGoodsCard and
 * builds a click handler that passes the goods' id, title, cover and price in cents to onSelect
 * and then calls onDismiss. It then draws GoodsPickerRow with that handler. The Composer calls let
 * the runtime skip the row, or reuse the stored handler, when inputs do not change.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.telravo.app.api.model.ShopGoodsCard

/**
 * Row content of the goods list: shows one goods card, and on click hands the goods
 * to [onSelect] and closes the sheet.
 */
class ShopGoodsItemContent(
    val items: List<Any?>,
    val onSelect: (String, String, String, Long) -> Unit,
    val onDismiss: () -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(it: LazyItemScope, index: Int, composer: Composer, int: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = int

        // Unless the caller already supplied change bits for the scope, asks the composer and
        // records 4 if it changed or 2 if not. The index gets 32 or 16 the same way.
        if (int and 6 == 0) {
            dirty = (if (composer.changed(it)) 4 else 2) or int
        }
        if (int and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty,
                    -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // An item that is not a ShopGoodsCard, or is null, makes this cast throw.
            val goods = items[index] as ShopGoodsCard
            composer.startReplaceGroup(1438506990)
            sourceInformation(
                composer,
                "CN(goods)*261@10780L392,259@10675L528:ShopGoodsPickerSheet.kt#umvso9"
            )
            sourceInformationMarkerStart(composer, 1986069325, "CC(remember):ShopGoodsPickerSheet.kt#9igjgp")
            // every input is checked, so no short-circuit here
            val invalid = composer.changed(onSelect) or composer.changed(goods) or composer.changed(onDismiss)
            var value = composer.rememberedValue()
            // The handler is rebuilt only on the first composition or when onSelect, goods or
            // onDismiss changed. Otherwise the remembered lambda is reused, so GoodsPickerRow
            // receives the same instance.
            if (invalid || value === Composer.Empty) {
                value = {
                    onSelect(goods.id.toString(), goods.title, goods.cover, goods.priceCents)
                    onDismiss()
                }
                composer.updateRememberedValue(value)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = value as () -> Unit
            sourceInformationMarkerEnd(composer)
            GoodsPickerRow(goods, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // When shouldExecute declines, the group's previous output is kept as it was.
        composer.skipToGroupEnd()
    }
}
