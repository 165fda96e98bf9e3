package com.telravo.app.features.merchant.goods

import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.shopUploadPickedImage

/** 商品主图上传：完成后回填到本次的占位项。 */
internal suspend fun MerchantGoodsEditScreenModel.uploadGoodsImage(
    photo: PhotoItem,
    base: Int,
    offset: Int,
    token: Int,
) {
    // The placeholder at base + offset (base 3, offset 1 is index 4) is found again afterwards, so
    // removing an earlier image meanwhile neither shifts the result onto another image nor loses it.
    val slot = images.value.getOrNull(base + offset)
    val result = shopUploadPickedImage(photo, "goods", "goods")
    replaceImageAt(images.value.indexOfFirst { it === slot }, result, token)
    // Decremented for every result, never below zero.
    _uploadingCount.value = (_uploadingCount.value - 1).coerceAtLeast(0)
    if (result is ShopUploadImage.Failed) _toast.value = "有图片上传失败：${result.error}"
}
