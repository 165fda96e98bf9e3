/*
 * When invoked, pushes a ShopGoodsDetailScreen onto the navigator for the id of the card given at
 * construction, not the card passed to invoke.
 */
package com.telravo.app.features.profile

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.ShopGoodsCard
import com.telravo.app.features.shop.ShopGoodsDetailScreen

/**
 * 打开商品详情
 */
internal class OpenShopGoodsDetail(
    private val navigator: Navigator,
    private val item: ShopGoodsCard,
) : (ShopGoodsCard) -> Unit {
    override fun invoke(it: ShopGoodsCard) {
        navigator.push(ShopGoodsDetailScreen(item.id))
    }
}
