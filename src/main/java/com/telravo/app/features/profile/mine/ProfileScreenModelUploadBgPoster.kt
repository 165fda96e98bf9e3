/*
 * Uploads a video-background cover to profile_bg as bg_cover.jpg. There is no try block, so
 * exceptions from the uploader reach the caller.
 */
package com.telravo.app.features.profile.mine

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader

/**
 * 背景视频封面 JPEG → OSS，返回 URL；无封面或上传失败时返回空串。
 */
internal suspend fun uploadBgPoster(posterBytes: ByteArray?): String {
    // Null and zero-length arrays both skip the network call.
    if (posterBytes == null || posterBytes.isEmpty()) return ""
    val result = OssUploader.uploadWithToken(
        bytes = posterBytes,
        fileName = "bg_cover.jpg",
        folder = "profile_bg"
    )
    return when (result) {
        is OssUploadResult.Success -> result.url
        is OssUploadResult.Failure -> {
            if (AppConfig.App.debug) {
                println("\uD83D\uDFE1 [ProfileScreenModel] 背景视频封面上传失败 code=${result.code} msg=${result.message}")
            }
            ""
        }
    }
}
