/*
 * Uploads the prepared video file as bg.mp4 to the profile_bg folder and returns its URL, or
 * returns null on Failure after a log line.
 */
package com.telravo.app.features.profile.mine

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.media.PreparedVideo
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import kotlin.jvm.internal.Ref

internal suspend fun uploadBgVideo(
    prepared: Ref.ObjectRef<PreparedVideo>,
): String? = when (val upload = OssUploader.uploadFileWithToken(
    path = prepared.element.path,
    fileName = "bg.mp4",
    folder = "profile_bg",
)) {
    is OssUploadResult.Success -> upload.url
    is OssUploadResult.Failure -> {
        // Debug-only log line
        if (AppConfig.App.debug) {
            println("🟡 [ProfileScreenModel] " + "背景视频上传失败 code=${upload.code} msg=${upload.message}")
        }
        null
    }
}
