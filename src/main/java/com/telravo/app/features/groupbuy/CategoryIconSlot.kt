/*
 * Tags each slot as either the fixed All entry or one wrapped GroupBuyCategory.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.api.model.GroupBuyCategory

private sealed interface CategoryIconSlot {
    data object All : CategoryIconSlot
    data class Item(val category: GroupBuyCategory) : CategoryIconSlot
}
