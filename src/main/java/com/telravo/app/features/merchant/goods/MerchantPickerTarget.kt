/*
 * String constants naming which field the image picker currently fills.
 */
package com.telravo.app.features.merchant.goods

/** 当前图片选择目标。 */
object MerchantPickerTarget {
    const val NONE = ""
    const val GOODS_IMAGES = "images"
    const val GOODS_VIDEO = "video"
    const val BLOCK_IMAGE = "block"
}
