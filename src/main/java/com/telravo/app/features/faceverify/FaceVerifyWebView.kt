/*
 * Shows an H5 face-check page in a WebView under a 48dp top bar and turns navigation into
 * callbacks. A WebViewClient inspects the URL loads it is asked about. Once a path contains
 * FaceResultPath, it cancels that load and calls onDone, so the result page itself never renders.
 * The WebView is created by AndroidView's factory and is stopped and destroyed in onRelease when
 * it leaves composition.
 */
package com.telravo.app.features.faceverify

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * 人脸验真 H5 容器：顶栏（关闭 + 标题）+ 全屏 WebView。
 * 页面跳到结果页（路径含 [FaceResultPath]）时回调 [onDone]，点关闭回调 [onClose]。
 */
@Composable
fun FaceVerifyWebView(
    url: String,
    onClose: () -> Unit,
    onDone: () -> Unit,
    title: String,
) {
    Column(Modifier.fillMaxSize().background(Color.White)) {
        // The title is aligned to the centre of the whole bar, so its position does not depend on
        // the close button's width.
        Box(Modifier.fillMaxWidth().statusBarsPadding().height(48.dp).padding(horizontal = 8.dp)) {
            TextButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterStart)) {
                Text("关闭", color = Color(0xFF666666), fontSize = 15.sp)
            }
            Text(title, color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.align(Alignment.Center))
        }
        // weight(1f) gives the WebView all the height below the bar.
        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            factory = { ctx ->
                WebView(ctx).apply {
                    // Script execution and DOM storage are both off by default in an Android
                    // WebView, so the page gets them here.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // The match is a substring test on the path only; query and host are
                        // ignored, so any path containing FaceResultPath counts.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            // The result page means the face check finished; the screen then queries the outcome.
                            if (request.url.path?.contains(FaceResultPath) == true) {
                                // Returning true right after the callback cancels this navigation
                                // and leaves the current page on screen.
                                onDone()
                                return true
                            }
                            // False lets the WebView load every other URL itself.
                            return false
                        }
                    }
                    // The URL is loaded only here, when the factory first creates the view.
                    loadUrl(url)
                }
            },
            onRelease = { view ->
                view.stopLoading()
                view.destroy()
            },
        )
    }
}
