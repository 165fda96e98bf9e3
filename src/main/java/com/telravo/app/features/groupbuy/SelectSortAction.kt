/*
 * Forwards a chosen sort string to the screen model's sort selection.
 */
package com.telravo.app.features.groupbuy

internal class SelectSortAction(
    private val model: GroupBuyListScreenModel,
) : (String) -> Unit {
    override fun invoke(sort: String) = model.selectSort(sort)
}
