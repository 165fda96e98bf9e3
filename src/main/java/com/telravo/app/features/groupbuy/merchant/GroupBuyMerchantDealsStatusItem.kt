/*
 * Draws one status filter chip in a lazy list. Each index picks a label and value pair from items,
 * and the chip is selected when the shared status equals that value. The selection sets the text
 * and background colours, and a click passes the chip's value to onStatusChange.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

private class GroupBuyMerchantDealsStatusItem(
    private val items: List<Pair<String, Int?>>,
    private val model: GroupBuyMerchantDealsScreenModel,
    private val status: State<Int?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val (label, value) = items[index]
        // Both sides are nullable Ints, so a chip whose value is null is selected exactly when
        // status.value is null.
        val selected = status.value == value
        val textColor = if (selected) GroupBuyColors.accent else GroupBuyColors.subText
        // The modifiers apply in order: the rounded background first, then the click handling,
        // then the inner padding. So the whole padded chip responds to clicks.
        val background =
            Modifier
                .background(
                    color = if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                    shape = RoundedCornerShape(14.dp),
                )
                .groupBuyClickable(
                    onClick =
                        remember(model, value) {
                            {
                                // remember, keyed on model and value, keeps the same lambda across
                                // recompositions until one of them changes.
                                model.onStatusChange(value)
                            }
                        },
                )
                .padding(horizontal = 12.dp, vertical = 6.dp)
        Text(
            text = label,
            modifier = background,
            color = textColor,
            fontSize = 12.sp,
        )
    }
}
