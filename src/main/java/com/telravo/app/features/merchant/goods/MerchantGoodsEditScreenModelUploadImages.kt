package com.telravo.app.features.merchant.goods

import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.shopUploadPickedImage

/** 商品主图上传：完成后按序号回填。 */
internal suspend fun MerchantGoodsEditScreenModel.uploadGoodsImage(
    photo: PhotoItem,
    base: Int,
    offset: Int,
    token: Int,
) {
    val result = shopUploadPickedImage(photo, "goods", "goods")
    // Target index is base + offset; base 3, offset 1 fills index 4.
    replaceImageAt(base + offset, result, token)
    // Decremented for every result, never below zero.
    _uploadingCount.value = (_uploadingCount.value - 1).coerceAtLeast(0)
    if (result is ShopUploadImage.Failed) _toast.value = "有图片上传失败：${result.error}"
}
