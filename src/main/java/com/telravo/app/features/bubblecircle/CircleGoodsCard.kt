/*
 * Shows a shop goods item in the shared relation card, with a yuan price label and a detail-screen
 * click when an id and navigator allow it.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.LocalNavigator
import com.telravo.app.api.model.CircleRelationGoods
import com.telravo.app.features.shop.ShopGoodsDetailScreen
import com.telravo.app.features.shop.shopYuan

@Composable
fun CircleGoodsCard(
    goods: CircleRelationGoods,
    modifier: Modifier = Modifier,
    dark: Boolean = false,
) {
    val navigator = LocalNavigator.current
    val goodsId = goods.goodsId
    // The handler is rebuilt only when the id or navigator changes; no navigator, or an id that
    // does not parse to a positive number, gives a null handler, e.g. "abc" becomes 0.
    val onClick = remember(goodsId, navigator) {
        val id = goods.goodsId.toLongOrNull() ?: 0L
        if (navigator != null && id > 0L) {
            { navigator.push(ShopGoodsDetailScreen(id)) }
        } else {
            null
        }
    }
    CircleRelationCard(
        title = goods.title,
        cover = goods.cover,
        priceText = "¥" + shopYuan(goods.priceCents),
        priceSuffix = if (goods.maxPriceCents > goods.priceCents) "起" else null,
        onClick = onClick,
        modifier = modifier,
        dark = dark,
    )
}
