/*
 * Shows ProtocolWebView as a Voyager screen, passing url and title through and making its back
 * action pop the current navigator.
 */
package com.telravo.app.features.webview

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

/**
 * 协议文档页面 / Protocol document screen (Screen-level wrapper for navigation).
 */
class ProtocolWebScreen(
    private val url: String,
    private val title: String = "",
) : Screen {
    /**
     * Each instance gets its own key, so pushing the same url twice gives separate stack entries.
     */
    override val key: String = uniqueScreenKey

    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided, so this screen must be shown inside
        // one.
        val navigator = LocalNavigator.currentOrThrow
        ProtocolWebView(
            url = url,
            onBack = { navigator.pop() },
            title = title,
        )
    }
}
