/*
 * Uploads a picked image for a detail block and writes the returned URL into the block at idx via
 * updateBlock, or toasts the error.
 */
package com.telravo.app.features.merchant.goods

import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.shopUploadPickedImage

/** 详情块图片上传回填。 */
internal suspend fun MerchantGoodsEditScreenModel.uploadBlockImage(photo: PhotoItem, idx: Int) {
    val result = shopUploadPickedImage(photo, "goods", "goods_detail")
    _uploadingCount.value = (_uploadingCount.value - 1).coerceAtLeast(0)
    // Other result kinds leave the block unchanged.
    when (result) {
        is ShopUploadImage.Done -> updateBlock(idx) { it.copy(url = result.url) }
        is ShopUploadImage.Failed -> _toast.value = "图片上传失败：${result.error}"
        else -> Unit
    }
}
