/*
 * Forwards a tab string to selectSubCategory, just as SelectSubCategoryAction does.
 */
package com.telravo.app.features.groupbuy

internal class SelectSubCategoryTabAction(
    private val model: GroupBuyListScreenModel,
) : (String) -> Unit {
    override fun invoke(tab: String) = model.selectSubCategory(tab)
}
