package com.telravo.app.features.shop

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.shopUploadPickedImage

/**
 * uploadAfterSaleImage 上传售后凭证图。
 */
internal suspend fun uploadAfterSaleImage(
    images: SnapshotStateList<ShopUploadImage>,
    index: Int,
    photo: PhotoItem,
    screen: ShopAfterSaleApplyScreen,
) {
    // The slot is marked Uploading before the suspending call so this index shows progress while
    // the upload runs.
    images[index] = ShopUploadImage.Uploading
    // The related id carries the sub-order, for example subOrderId 42 gives "aftersale_42".
    val result = shopUploadPickedImage(photo, "aftersale", "aftersale_${screen.subOrderId}")
    // 上传期间列表可能被删减
    if (index < images.size) {
        images[index] = result
    }
}
