/*
 * Decodes a QR code from the previewed image URL while a busy flag is held, then shows a not-found
 * toast, opens a built payment URL for Alipay payment codes, or passes the text to the shared scan
 * handler.
 */
package com.telravo.app.features.chat.preview

import androidx.compose.runtime.MutableState

import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.PlatformUrlLauncher
import com.telravo.app.features.qrscan.buildAlipayPaymentUrl
import com.telravo.app.features.qrscan.decodeQrFromUrl
import com.telravo.app.features.qrscan.handleQrScanResult
import com.telravo.app.features.qrscan.isAlipayPaymentQr

import kotlinx.coroutines.CoroutineScope

/**
 * `ImagePreviewOverlay` 中「二维码识别」操作的协程体。
 */
internal class ImagePreviewQrScanAction(
    private val currentUrl: String,
    private val isDecodingQr: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before the try so that the finally block clears it whether decoding succeeds, fails
        // or throws.
        isDecodingQr.value = true
        try {
            val decoded = decodeQrFromUrl(currentUrl)
            // Null and blank results both count as nothing found, so only non-blank text reaches
            // the branches below.
            if (decoded.isNullOrBlank()) {
                AppToast.show("未识别到二维码")
            } else if (isAlipayPaymentQr(decoded)) {
                PlatformUrlLauncher.openUrl(buildAlipayPaymentUrl(decoded))
            } else {
                // The callbacks passed here dismiss the preview or toast the decoded text.
                handleQrScanResult(
                    decoded,
                    { MediaPreviewController.dismiss() },
                    { AppToast.show("识别结果: $it") },
                )
            }
        } catch (e: Exception) {
            AppToast.show("识别失败")
        } finally {
            isDecodingQr.value = false
        }
    }
}
