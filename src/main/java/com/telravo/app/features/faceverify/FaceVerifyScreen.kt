/*
 * Hosts a face verification web page full screen and, when the page closes or reports completion,
 * checks the certify result once before popping this screen. Both web callbacks go through leave.
 * Leave is guarded by the confirming and done state, which also drives a dimmed spinner overlay. A
 * passed result sets done and posts a realname event with the order number, amount and payment
 * flag.
 */
package com.telravo.app.features.faceverify

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.FaceVerificationApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus

import kotlinx.coroutines.launch

/**
 * 人脸验真容器：全屏 WebView 承载 [url]。
 *
 * 退出语义：
 * [onClose] 或 [onDone] → 查单 → 自动 pop。
 * 任一回调都会尝试查询一次 certify 结果。
 */
class FaceVerifyScreen(
    private val url: String,
    private val certifyId: String = "",
    private val title: String = "人脸认证",
) : Screen {
    override val key: String = uniqueScreenKey

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        var confirming by remember { mutableStateOf(false) }
        var done by remember { mutableStateOf(false) }

        fun leave(finishDetected: Boolean) {
            // Drops a second callback while a query is running or after a pass, so only one query
            // and one pop happen per exit.
            if (confirming || done) return
            confirming = true
            scope.launch {
                try {
                    // A blank certifyId skips the query, but the finally block still clears
                    // confirming and pops, so the screen still leaves.
                    if (certifyId.isBlank()) return@launch
                    // A completion signal waits through awaitPassed, while a plain close does a
                    // single queryResult.
                    val res = if (finishDetected) {
                        FaceVerificationApi.awaitPassed(certifyId)
                    } else {
                        FaceVerificationApi.queryResult(certifyId)
                    }
                    if (AppConfig.App.debug) {
                        println(
                            "🟢 [FaceVerifyScreen] 退出前查询结果 certifyId=$certifyId " +
                                    "passed=${res?.passed} needPay=${res?.needPay} orderNo=${res?.orderNo} " +
                                    "finishDetected=$finishDetected",
                        )
                    }
                    // A null or failed result posts nothing, so listeners only hear about a
                    // confirmed pass.
                    if (res?.passed == true) {
                        done = true
                        AppEventBus.post(
                            AppEvent.RealnameFacePassed(
                                orderNo = res.orderNo,
                                amountCents = res.amountCents,
                                needPay = res.needPay,
                            ),
                        )
                    }
                } finally {
                    // Runs after a pass, a blank id, or an exception from either API call, so the
                    // overlay always clears and the screen always pops; an exception still
                    // propagates after this block.
                    confirming = false
                    navigator.pop()
                }
            }
        }

        val onLeave = { leave(false) }
        val onFinish = { leave(true) }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            FaceVerifyWebView(
                url = url,
                onClose = onLeave,
                onDone = onFinish,
                title = title,
            )

            // Dims the web content and shows a spinner only while the exit query is running.
            if (confirming) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = Color.White,
                        strokeWidth = 3.dp,
                    )
                }
            }
        }
    }
}
