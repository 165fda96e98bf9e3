/*
 * Shows a web page as a navigation screen. Content stacks an optional BrowserTopBar above a white,
 * weighted Box that hosts NativeWebView, and both back paths pop the navigator. BrowserTopBar
 * draws a fixed-height bar with a centred one-line title, plus a back icon only when onBack is
 * non-null. buildCallbackJs produces the script that delivers a bridge result to the page as a
 * window CustomEvent carrying callbackId and the result.
 */
package com.telravo.app.features.webview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/**
 * 全屏 WebView 屏幕。
 * [showChrome] 为 true 时在屏幕上方渲染 [BrowserTopBar]（标题 + 返回按钮），下方渲染 [NativeWebView]；
 * 否则内容区域自行留出状态栏内边距。
 */
class NativeWebViewScreen(
    private val url: String,
    private val title: String = "",
    private val showChrome: Boolean,
    private val bridgeHandlers: List<NativeBridgeHandler> = emptyList(),
    private val html: String? = null,
) : Screen {
    /**
     * uniqueScreenKey gives every instance a distinct key, so two screens opened with the same url
     * are not treated as the same screen.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (showChrome) {
                BrowserTopBar(
                    title = title,
                    onBack = { navigator.pop() },
                )
            }
            // weight(1f) gives the web content all the height left below the optional top bar.
            val baseModifier = Modifier.weight(1f).fillMaxWidth()
            // The top bar already pads for the status bar, so padding is added here only when
            // there is no chrome; this avoids doubling the inset.
            Box(
                modifier = (if (showChrome) baseModifier else baseModifier.statusBarsPadding())
                    .background(Color.White),
                contentAlignment = Alignment.TopStart,
            ) {
                // bridgeHandlers and html are passed through unchanged.
                NativeWebView(url = url, onBack = { navigator.pop() }, title, false, bridgeHandlers = bridgeHandlers, html = html)
            }
        }
    }
}

// ============================================================
// 辅助组件 / Auxiliary Components
// ============================================================

/**
 * 顶部导航栏 / Top navigation bar with optional back button.
 */
@Composable
fun BrowserTopBar(title: String, onBack: (() -> Unit)?) {
    // Modifier order matters here. The background also covers the status bar area, and the 48dp
    // height applies inside that padding, so the total height is 48dp plus the status bar inset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(WebViewTheme.topBarBg)
            .statusBarsPadding()
            .shadow(
                elevation = 2.dp,
                ambientColor = WebViewTheme.topBarShadow,
                spotColor = WebViewTheme.topBarShadow,
            )
            .height(48.dp)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Passing null hides the back button entirely.
        if (onBack != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(36.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.ArrowLeft,
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp),
                    tint = WebViewTheme.iconTint,
                )
            }
        }
        // The 48dp side padding keeps the title clear of the 36dp button plus the bar's 8dp
        // padding (44dp), so it stays centred whether or not the button is shown. Overlong text is
        // cut with an ellipsis.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 48.dp),
            color = WebViewTheme.titleColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// ============================================================
// 回调辅助 / Callback Helper
// ============================================================

/**
 * 构造 JS 回调派发语句 / Build the JS callback statement.
 */
fun buildCallbackJs(callbackId: String, resultJson: String): String {
    // resultJson is inserted as a raw JavaScript expression, so it must be valid JSON, while
    // callbackId is placed inside single quotes. Errors while dispatching the event are caught and
    // logged to the page console.
    return """
(function(){
    try {
        window.dispatchEvent(new CustomEvent('paopao_bridge_callback', {
            detail: { callbackId: '$callbackId', result: $resultJson }
        }));
    } catch(e) {
        console.error('[NativeBridge] callback dispatch failed:', e);
    }
})();
""".trimIndent()
}
