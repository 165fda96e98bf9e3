/*
 * Forwards a tab string to the screen model's sub-category selection.
 */
package com.telravo.app.features.groupbuy

internal class SelectSubCategoryAction(
    private val model: GroupBuyListScreenModel,
) : (String) -> Unit {
    override fun invoke(tab: String) = model.selectSubCategory(tab)
}
