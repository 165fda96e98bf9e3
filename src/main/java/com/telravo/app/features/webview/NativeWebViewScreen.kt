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
     * uniqueScreenKey gives each instance its own key, so two screens with the same url stay
     * distinct entries in the navigator stack.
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
            // Without the top bar, statusBarsPadding keeps page content from sitting under the
            // status bar.
            Box(
                modifier = (if (showChrome) baseModifier else baseModifier.statusBarsPadding())
                    .background(Color.White),
                contentAlignment = Alignment.TopStart,
            ) {
                // The top bar's back button and the web view's back action both pop this screen.
                NativeWebView(url = url, onBack = { navigator.pop() }, title, false, bridgeHandlers = bridgeHandlers, html = html)
            }
        }
    }
}
