/*
 * Uploads one picked video through the shared shop helper, with a limit of 60 000 ms. `token` is
 * compared with `videoUploadToken` both for stage toasts and after the upload returns. A
 * superseded call therefore shows no stage messages and changes no state. A current call clears
 * `_videoUploading` and then stores the URL and duration, or sets `_error`.
 */
package com.telravo.app.features.groupbuy.merchant

import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.shopUploadPickedVideo
import kotlinx.coroutines.flow.update

/** 上传所选商品视频；token 已不是当前上传时丢弃结果 */
internal suspend fun GroupBuyMerchantDealEditScreenModel.uploadPickedVideo(
    photo: PhotoItem,
    token: Long,
) {
    val uploaded =
        shopUploadPickedVideo(
            photo = photo,
            folder = "groupbuy",
            namePrefix = "gb_deal",
            maxDurationMs = 60_000L,
            onStage = { msg ->
                if (token == videoUploadToken) AppToast.show(msg)
            },
        )
    // A stale call returns before clearing `_videoUploading`, so the flag stays under the control
    // of the newer upload.
    if (token != videoUploadToken) return
    _videoUploading.value = false
    // Result types other than `Done` and `Failed` leave the form and error unchanged.
    when (uploaded) {
        is ShopUploadImage.Done -> {
            // videoDurationMs is the uploaded clip's length, capped at 60 000 ms.
            _form.update {
                it.copy(
                    videoUrl = uploaded.url,
                    videoDurationMs = photo.durationMs.coerceAtMost(60_000L),
                )
            }
            // A 75 000 ms clip is stored as 60 000 ms, and this toast tells the user it was
            // trimmed.
            if (photo.durationMs > 60_000L) {
                AppToast.show("视频超过 60 秒，已截取前 60 秒")
            }
        }
        is ShopUploadImage.Failed ->
            _error.value = "视频上传失败：${uploaded.error}"
        else -> {}
    }
}
