/*
 * Uploads already-cropped JPEG bytes to the OSS folder profile_bg as bg.jpg. On success it passes
 * the returned URL to submitBg as an image background. Upload failures and thrown exceptions each
 * show their own toast, with extra logging in debug builds.
 */
package com.telravo.app.features.profile.mine

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader

// ── 背景图 ────────────────────────────────────────────────────────────────────
/**
 * 直接上传已裁剪好的 JPEG 字节，不经过 MediaPreparer。
 * contentType = "image"。
 */
internal suspend fun ProfileScreenModel.setBgFromCroppedJpegUpload(bytes: ByteArray) {
    try {
        val result = OssUploader.uploadWithToken(
            bytes = bytes,
            fileName = "bg.jpg",
            folder = "profile_bg"
        )
        when (result) {
            is OssUploadResult.Success -> submitBg(contentType = "image", contentUrl = result.url, posterUrl = "")
            is OssUploadResult.Failure -> {
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [ProfileScreenModel] 裁剪后的背景图上传失败 code=${result.code} msg=${result.message}")
                }
                AppToast.show("背景上传失败")
            }
        }
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("\uD83D\uDFE1 [ProfileScreenModel] setBgFromCroppedJpeg 失败：${e.message}")
        }
        AppToast.show("设置背景失败")
    } finally {
        // Runs after success, failure or an exception, so the flag is always cleared; nothing in
        // this function sets it to true.
        _bgUploading.value = false
    }
}
