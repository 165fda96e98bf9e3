/*
 * Shows a web page full-screen on Android, with a fixed top bar above it holding a back button and
 * a one-line title. The bar and a web view from the com.tencent.smtt SDK are stacked in a Column.
 * The web view is built once in the AndroidView factory, so the url given when it is first created
 * is the one it loads.
 */
package com.telravo.app.features.webview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/**
 * The protocol page's web view; onBack runs only when the circular button is
 * tapped.
 */
@Composable
fun ProtocolWebView(url: String, onBack: () -> Unit, title: String) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFFFCFAFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .background(Color.White.copy(alpha = 0.92f))
                .height(48.dp)
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Clipping comes before clickable, so both the 36dp touch target and its ripple stay
            // circular.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Iconsax.Outline.ArrowLeft,
                    "返回",
                    tint = Color(0xFF666666),
                    modifier = Modifier.size(22.dp),
                )
            }
            // The title is centred over the whole bar and padded 48dp on each side, so a long
            // title is cut with an ellipsis before it reaches the button, which ends at 8 + 36 =
            // 44dp.
            Text(
                title,
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 48.dp),
            )
        }
        // weight(1f) gives the page all the height left under the status-bar inset and the 48dp
        // bar.
        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            factory = { ctx ->
                WebView(ctx).apply {
                    // The safe call skips all of these settings, rather than throwing, if settings
                    // is null.
                    settings?.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        useWideViewPort = true
                        loadWithOverviewMode = true
                        cacheMode = WebSettings.LOAD_DEFAULT
                    }
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                    // The transparent background lets the column's light colour show through until
                    // the page paints.
                    setBackgroundColor(0x00000000)
                    webViewClient = object : WebViewClient() {
                        // Only http and https pages are loaded inside the view
                        override fun shouldOverrideUrlLoading(v: WebView?, u: String?): Boolean {
                            val scheme = u?.substringBefore(":")?.lowercase()
                            // Returning true consumes the navigation, so a link such as "tel:123"
                            // does nothing at all.
                            return if (scheme == "http" || scheme == "https") false else true
                        }
                    }
                    // This runs only inside the factory, so a later change to url does not reload
                    // the page.
                    loadUrl(url)
                }
            },
            onRelease = { webView ->
                webView.stopLoading()
                webView.destroy()
            }
        )
    }
}
