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
    // The upload finds its own Pending entry again afterwards, so removing earlier images while it
    // runs neither shifts the result onto another image nor writes past the end.
    val slot = images.getOrNull(index)
    // The related id carries the sub-order, for example subOrderId 42 gives "aftersale_42".
    val result = shopUploadPickedImage(photo, "aftersale", "aftersale_${screen.subOrderId}")
    // 上传期间列表可能被删减
    val at = images.indexOfFirst { it === slot }
    if (slot != null && at >= 0) images[at] = result
}
