/*
 * Saves the previewed image to the gallery as a coroutine body, holding a busy flag while it runs
 * and reporting the outcome in a toast.
 */
package com.telravo.app.features.chat.preview

import androidx.compose.runtime.MutableState

import com.telravo.app.core.ui.AppToast

import kotlinx.coroutines.CoroutineScope

/**
 * `ImagePreviewOverlay` 中「保存图片」操作的协程体。
 */
internal class ImagePreviewSaveImageAction(
    private val currentUrl: String,
    private val isSaving: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isSaving.value = true
        try {
            val success = saveImageToGallery(currentUrl)
            // A false return and a thrown exception both end in the same failure toast.
            if (success) AppToast.show("已保存到相册") else AppToast.show("保存失败")
        } catch (e: Exception) {
            AppToast.show("保存失败")
        } finally {
            isSaving.value = false
        }
    }
}
