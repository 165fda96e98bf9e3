/*
 * Holds the string and integer constants used for goods fields: product type, spec mode, media
 * kind, shelf status and delivery mode.
 */
package com.telravo.app.features.merchant.goods

/** 商品字段的取值常量。 */
object MerchantGoodsEnums {
    const val TYPE_PHYSICAL = "physical"
    const val TYPE_VIRTUAL = "virtual"

    const val SPEC_SINGLE = "single"
    const val SPEC_MULTI = "multi"

    const val MEDIA_IMAGES = "images"
    const val MEDIA_VIDEO = "video"

    const val STATUS_OFF_SHELF = 0
    const val STATUS_ON_SHELF = 1

    const val DELIVER_AUTO = "auto"
    const val DELIVER_MANUAL = "manual"
}
