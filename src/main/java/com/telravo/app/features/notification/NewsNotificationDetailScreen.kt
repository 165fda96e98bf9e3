/*
 * Exposes a news-notification web page as a Voyager screen whose content hands the url and title
 * to NewsNotificationWebView and pops the navigator on back.
 */
package com.telravo.app.features.notification

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

class NewsNotificationDetailScreen(
    private val url: String,
    private val title: String = "荟音公告"
) : Screen {

    /**
     * Each instance gets its own key, even for the same url.
     */
    override val key: String = uniqueScreenKey

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Remembered per navigator so the same lambda is passed across recompositions.
        val onNavigateBack: () -> Unit = remember(navigator) { { navigator.pop() } }
        NewsNotificationWebView(
            url = url,
            onBack = onNavigateBack,
            title = title
        )
    }
}
