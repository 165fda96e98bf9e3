/*
 * Lists the purposes a SKU sheet can serve, each supplying its confirm button label.
 */
package com.telravo.app.features.shop

internal enum class SkuSheetAction {
    Browse, AddToCart, BuyNow;

    val confirmText: String
        get() = when (this) {
            Browse -> "确定"
            AddToCart -> "加入购物车"
            BuyNow -> "立即购买"
        }
}
