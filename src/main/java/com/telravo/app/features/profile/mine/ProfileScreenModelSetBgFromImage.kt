/*
 * Reads a photo by id through MediaPreparer at original quality and uploads the prepared bytes to
 * profile_bg as bg.jpg. A successful upload is submitted as an image background. An unreadable
 * photo ends early with a toast, and an automatically compressed image is announced to the user
 * before uploading.
 */
package com.telravo.app.features.profile.mine

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.media.MediaPreparer
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader

internal suspend fun ProfileScreenModel.setBgFromImageUpload(photoId: String) {
    try {
        // A null result returns early, but the finally block still runs and resets _bgUploading.
        val prepared = MediaPreparer.prepareImage(photoId, wantOriginal = true) ?: run {
            AppToast.show("图片读取失败")
            return
        }
        // When set, the bytes differ from the original; the debug log prints originalSize and
        // finalSize for comparison.
        if (prepared.autoCompressed) {
            if (AppConfig.App.debug) {
                println("\uD83D\uDFE2 [ProfileScreenModel] 背景图超过原图上限，已自动压缩: ${prepared.originalSize} → ${prepared.finalSize}")
            }
            AppToast.show("图片较大，已自动压缩")
        }
        // Uses the same name and folder as the cropped path, so both image sources upload
        // identically.
        val result = OssUploader.uploadWithToken(
            bytes = prepared.bytes,
            fileName = "bg.jpg",
            folder = "profile_bg"
        )
        when (result) {
            is OssUploadResult.Success -> submitBg(contentType = "image", contentUrl = result.url, posterUrl = "")
            is OssUploadResult.Failure -> {
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [ProfileScreenModel] 背景图上传失败 code=${result.code} msg=${result.message}")
                }
                AppToast.show("背景上传失败")
            }
        }
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("\uD83D\uDFE1 [ProfileScreenModel] setBgFromImage 失败：${e.message}")
        }
        AppToast.show("设置背景失败")
    } finally {
        _bgUploading.value = false
    }
}
