/*
 * Turns a picked photo into the role cover. It raises the model's uploading flag, reads the photo
 * bytes, derives a file extension, uploads through OssUploader and passes the returned URL to
 * onUploadedCover. Failures end in a toast instead of an exception, except cancellation. The
 * finally block always clears the flag so that submit is no longer blocked.
 */
package com.telravo.app.features.airole.edit

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import kotlin.coroutines.cancellation.CancellationException

/** 上传角色封面：字节读取 + OSS 上传 + 字段更新封装。 */
internal suspend fun uploadRoleCover(model: RoleEditScreenModel, photo: PhotoItem) {
    model.onUploadingCover(true)
    try {
        val bytes = PhotoBytesLoader.loadBytes(photo.id)
        if (bytes == null || bytes.isEmpty()) {
            AppToast.show("读取图片失败，请换一张")
            return
        }
        // The extension is the text after the id's last dot, lowercased and cut down to letters
        // and digits. For example, "b.JPEG?x" gives "jpegx"; with no dot, or nothing left after
        // filtering, it is "jpg".
        val ext = photo.id.substringAfterLast('.', "jpg").lowercase().filter { it.isLetterOrDigit() }
            .ifEmpty { "jpg" }
        when (val r = OssUploader.uploadWithToken(bytes, "ai_role_cover.$ext", "ai_role_cover")) {
            is OssUploadResult.Success -> model.onUploadedCover(r.url)
            is OssUploadResult.Failure -> {
                if (AppConfig.App.debug) {
                    println("🟡 [RoleEdit] " + "封面上传失败: ${r.message}")
                }
                AppToast.show("封面上传失败，请重试")
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [RoleEdit] " + "封面上传异常: ${e.message}")
        }
        AppToast.show("封面上传失败，请重试")
    } finally {
        model.onUploadingCover(false)
    }
}
