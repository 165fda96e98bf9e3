package com.telravo.app.features.groupbuy

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.shopUploadPickedImage

/** 单张评价图上传：Pending 占位 → 结果回填。 */
internal suspend fun GroupBuyReviewPublishScreen.uploadGroupBuyReviewImage(
    images: SnapshotStateList<ShopUploadImage>,
    index: Int,
    photo: PhotoItem,
) {
    // Keeps the Pending placeholder itself, so the result replaces that entry wherever it is now.
    val slot = images.getOrNull(index)
    val uploaded = shopUploadPickedImage(photo, "groupbuy_review", "groupbuy_review_$voucherId")
    // The list may shrink while the upload suspends; a removed placeholder drops the result.
    val at = images.indexOfFirst { it === slot }
    if (slot != null && at >= 0) images[at] = uploaded
}
