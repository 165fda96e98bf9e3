/*
 * Shows a news or notice page inside the X5 WebView from the `com.tencent.smtt.sdk` package, under
 * a fixed top bar with a back button and a thin progress strip. The web clients write page
 * progress and a finished flag into Compose state, and recomposition redraws the strip from those
 * values. The WebView is created and loaded once in the AndroidView factory, then stopped and
 * destroyed when the view is released.
 */
package com.telravo.app.features.notification

import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.telravo.app.core.config.AppConfig
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/** 腾讯 X5 内核 WebView：资讯详情页日志标签 */
private const val TAG = "X5NewsDetail"

/**
 * Screen entry point: `url` is loaded once when the view is created, `onBack` is passed to the top
 * bar's back button, and `title` defaults to a fixed string when not given.
 */
@Composable
fun NewsNotificationWebView(
    url: String,
    onBack: () -> Unit,
    title: String = "荟音公告",
) {
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Holds the latest load percentage, 0 to 100, as reported by the chrome client and then set to
    // 100 when the page finishes.
    var progress by remember { mutableStateOf(0) }
    var finished by remember { mutableStateOf(false) }

    // Converts the percentage to a 0 to 1 fraction and animates it, so the strip grows smoothly
    // instead of jumping between reported values.
    val animatedProgress by animateFloatAsState(
        targetValue = progress / 100f,
        label = "x5-detail-progress",
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFCFAFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NewsDetailTopBar(title = title, onBack = onBack)

        // Once `finished` is true, the strip leaves the layout and the web content moves up by its
        // 2 dp height.
        if (!finished) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(Color(0xFFEDE9FE)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Fills a share of the track's width equal to the animated fraction. For example,
                // progress 45 gives 0.45, so the fill covers 45% of the width. The clamp keeps the
                // value inside the range `fillMaxWidth` accepts.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(animatedProgress.coerceIn(0f, 1f))
                        .height(2.dp)
                        .background(Color(0xFF7C5CFF)),
                )
            }
        }

        // `weight(1f)` gives the web content all height left below the top bar and strip. There is
        // no update block, so a new `url` after creation does not trigger a reload here.
        AndroidView(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings?.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        useWideViewPort = true
                        loadWithOverviewMode = true
                        cacheMode = WebSettings.LOAD_DEFAULT
                        // 0：始终允许混合内容
                        mixedContentMode = 0
                    }
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                    // Makes the WebView background transparent, so the column's background shows
                    // through until the page paints its own.
                    setBackgroundColor(0x00000000)
                    webChromeClient = object : WebChromeClient() {
                        // Called by the WebView as the load advances. Writing the Compose state
                        // here triggers recomposition of the strip.
                        override fun onProgressChanged(view: WebView, newProgress: Int) {
                            super.onProgressChanged(view, newProgress)
                            progress = newProgress
                        }
                    }
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, pageUrl: String?) {
                            super.onPageFinished(view, pageUrl)
                            // Sets the progress to full and marks the load as finished, which
                            // hides the strip on the next recomposition.
                            progress = 100
                            finished = true
                            if (AppConfig.App.debug) {
                                // Logs only in debug builds, and caps the logged URL at its first
                                // 80 characters.
                                println("\uD83D\uDFE2 [$TAG] 页面加载完成 url=${pageUrl?.take(80)}…")
                            }
                        }
                    }
                    webView = this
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

/**
 * Draws a 48 dp bar below the status bar, with the back button on the left and the title centered.
 */
@Composable
private fun NewsDetailTopBar(
    title: String,
    onBack: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .background(Color.White.copy(alpha = 0.92f))
            .height(48.dp)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Gives the back arrow a 36 dp circular touch target. Clipping before `clickable` keeps
        // the ripple inside the circle.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(36.dp)
                .clip(CircleShape)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Iconsax.Outline.ArrowLeft,
                contentDescription = "返回",
                modifier = Modifier.size(22.dp),
                tint = Color(0xFF666666),
            )
        }
        // The 48 dp side padding is wider than the 8 dp bar padding plus the 36 dp button, so a
        // long title is cut with an ellipsis before it reaches the button.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 48.dp),
            color = Color(0xFF333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
