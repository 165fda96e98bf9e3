/*
 * Forwards a clicked goods card to onGoodsClick as its id alone.
 */
package com.telravo.app.features.search

import com.telravo.app.api.model.ShopGoodsCard

private class AllTabGoodsClickAction(
    private val onGoodsClick: (Long) -> Unit,
) : (ShopGoodsCard) -> Unit {
    override fun invoke(goods: ShopGoodsCard) {
        onGoodsClick(goods.id)
    }
}
