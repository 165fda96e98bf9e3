/*
 * Applies a finished video upload to the edit model: the uploading counter drops first, then a
 * result whose token is no longer current is discarded; otherwise the video and its duration are
 * stored and a failure or over-60-second toast is shown.
 */
package com.telravo.app.features.merchant.goods

import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.ShopVideoUpload
import com.telravo.app.features.shop.components.shopUploadPickedVideo

/** 视频上传：结果与时长写回 _video，token 过期的结果丢弃。 */
internal suspend fun MerchantGoodsEditScreenModel.uploadPickedVideo(photo: PhotoItem, token: Int) {
    val result = shopUploadPickedVideo(photo, "goods", "goods") { msg ->
        if (token == videoUploadToken) _toast.value = msg
    }
    _uploadingCount.value = (_uploadingCount.value - 1).coerceAtLeast(0)
    if (token != videoUploadToken) return
    _video.value = ShopVideoUpload(result, photo.durationMs)
    val image = result
    when {
        image is ShopUploadImage.Failed -> _toast.value = "视频上传失败：${image.error}"
        // Skipped when the upload failed.
        photo.durationMs > 60_000L -> _toast.value = "视频超过 60 秒，已截取前 60 秒"
    }
}
