/*
 * Hosts the scanner as a Voyager screen. The screen model is remembered once per screen with
 * onResult as its completion callback. Scanning resumes once on entering composition, and
 * QrScanContent renders from that model.
 */
package com.telravo.app.features.qrscan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

/**
 * 扫一扫页面
 * 识别到内容后通过 [onResult] 回传到调用页面。
 */
data class QrScanScreen(
    val onResult: (String) -> Unit = {}
) : Screen {

    @Composable
    override fun Content() {
        val screenModel = rememberScreenModel<QrScanScreenModel> {
            QrScanScreenModel(onScanCompleted = onResult)
        }

        // 进入页面时开始扫描
        LaunchedEffect(Unit) {
            screenModel.resumeScanning()
        }

        QrScanContent(screenModel = screenModel)
    }
}
