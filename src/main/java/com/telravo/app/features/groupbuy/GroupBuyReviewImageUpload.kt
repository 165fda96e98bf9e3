package com.telravo.app.features.groupbuy

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.shopUploadPickedImage

/** 单张评价图上传：Uploading 占位 → 结果回填。 */
internal suspend fun GroupBuyReviewPublishScreen.uploadGroupBuyReviewImage(
    images: SnapshotStateList<ShopUploadImage>,
    index: Int,
    photo: PhotoItem,
) {
    // Shows the placeholder before the suspending upload starts.
    images[index] = ShopUploadImage.Uploading
    val uploaded = shopUploadPickedImage(photo, "groupbuy_review", "groupbuy_review_$voucherId")
    // The list may shrink while the upload suspends. This check avoids writing past its end.
    if (index < images.size) images[index] = uploaded
}
