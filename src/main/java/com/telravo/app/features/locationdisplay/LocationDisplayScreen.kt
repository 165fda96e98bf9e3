package com.telravo.app.features.locationdisplay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.features.webview.NativeWebView

/**
 * Shows the given markers in a web view below a top bar.
 */
class LocationDisplayScreen(
    private val markers: List<LocationMarker>,
    private val title: String = "位置",
) : Screen {

    @Composable
    override fun Content() {
        // Throws outside a Voyager navigator; the back action needs one to pop.
        val navigator = LocalNavigator.currentOrThrow
        // Keyed on markers so the HTML is rebuilt only when the marker list changes, not on every
        // recomposition.
        val html = remember(markers) { buildLocationDisplayHtml(markers) }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            LocationDisplayTopBar(
                title = title,
                onNavigateBack = { navigator.pop() },
            )
            // The page is rendered from inline HTML, so no URL is loaded.
            NativeWebView(
                url = "",
                showTopBar = false,
                htmlContent = html,
            )
        }
    }
}
