/*
 * Uploads the picked photos one by one to object storage, collecting the returned URLs, and then
 * writes them into the shared `_form` state. When `target` is "cover", the first URL becomes the
 * cover; otherwise the URLs are appended to the gallery. The first failed upload result sets
 * `_error` and stops the loop. Any other exception except cancellation becomes error text.
 * `_uploading` is cleared on every exit.
 */
package com.telravo.app.features.groupbuy.merchant

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/** 上传所选图片（target 为 cover 时设为封面，否则追加到图册，最多 9 张） */
internal suspend fun GroupBuyMerchantDealEditScreenModel.uploadPickedPhotos(
    images: List<PhotoItem>,
    target: String,
) {
    try {
        val uploaded = mutableListOf<String>()
        for (item in images) {
            // Photos whose bytes are missing or empty are skipped silently and do not advance the
            // filename counter.
            val bytes = PhotoBytesLoader.loadBytes(item.id) ?: continue
            if (bytes.isEmpty()) continue
            // `uploaded.size` keeps names distinct when the clock has not moved, so the second
            // successful upload gets suffix `_1`.
            val filename = "gb_deal_${currentTimeMillis()}_${uploaded.size}.jpg"
            when (val result = OssUploader.uploadImage(bytes, filename)) {
                is OssUploadResult.Success -> uploaded.add(result.url)
                is OssUploadResult.Failure -> {
                    _error.value = "图片上传失败：${result.message}"
                    // Stopping here keeps the URLs already uploaded, and the block below still
                    // applies them.
                    break
                }
            }
        }
        if (uploaded.isNotEmpty()) {
            _form.update {
                if (target == "cover") {
                    // Only the first URL is used as the cover, and the rest of the batch is
                    // dropped.
                    it.copy(coverUrl = uploaded.first())
                } else {
                    // With 7 existing images and 4 new ones, only the first 9 are kept, so the
                    // last two new URLs are lost.
                    it.copy(
                        images = (it.images + uploaded).take(9),
                    )
                }
            }
        }
    } catch (e: Throwable) {
        // Rethrowing lets coroutine cancellation propagate instead of being shown as an upload
        // error.
        if (e is CancellationException) throw e
        _error.value = e.gbMerchantErrorText()
        if (AppConfig.App.debug) {
            println("🟡 [GroupBuyMerchantDealEdit] 上传商品图片失败: ${e.message}")
        }
    } finally {
        _uploading.value = false
    }
}
