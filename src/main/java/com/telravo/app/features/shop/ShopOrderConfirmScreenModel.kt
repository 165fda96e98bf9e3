package com.telravo.app.features.shop

import com.telravo.app.api.model.ShopCartItem

/**
 * One public limit for the order remark, shared at top level by every caller.
 */
const val SHOP_ORDER_REMARK_MAX = 200

/** 购物车行映射确认项。 */
internal fun ShopCartItem.toConfirmItem(quantity: Int): ShopConfirmItem = ShopConfirmItem(
    skuId = skuId,
    title = title,
    specName = specName,
    specImage = cover.ifBlank { specImage },
    priceCents = priceCents,
    quantity = if (quantity > 0) quantity else this.quantity,
    goodsType = goodsType,
)
