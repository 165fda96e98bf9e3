/*
 * Shows a web page, or inline HTML when given, as a Voyager screen: an optional BrowserTopBar sits
 * above a NativeWebView that gets the default Paopao JS bridge handlers, and the back action of
 * either pops the current navigator.
 */
package com.telravo.app.features.webview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.features.webview.jsbridge.defaultPaopaoJsHandlers

/**
 * 内联 HTML 通过 [html] 参数传入；普通页面走 [url]。
 */
class WebViewScreen(
    private val url: String = "",
    private val title: String = "",
    private val showChrome: Boolean = true,
    private val html: String? = null,
) : Screen {

    /**
     * Each WebViewScreen instance gets its own key, so two screens opened with the same url still
     * count as separate entries on the navigator stack.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        // Throws if the screen is composed outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        Column(Modifier.fillMaxSize()) {
            if (showChrome) {
                BrowserTopBar(
                    title = title,
                    onBack = { navigator.pop() },
                )
            }

            // weight(1f) gives the web view all the height left after the optional top bar.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                NativeWebView(
                    url = url,
                    onBack = { navigator.pop() },
                    title = title,
                    showChrome = false, // chrome 已在外层 BrowserTopBar 渲染
                    bridgeHandlers = defaultPaopaoJsHandlers(),
                    html = html,
                )
            }
        }
    }
}
