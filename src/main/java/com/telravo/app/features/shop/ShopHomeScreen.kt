package com.telravo.app.features.shop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen

/**
 * Shop home screen. Can be shown as a standalone [Screen], as a tab ([TabContent])
 * or embedded in another layout ([EmbeddedContent]).
 */
class ShopHomeScreen(
    private val isActive: Boolean,
) : Screen {

    @Composable
    override fun Content() {
        // The standalone screen uses the constructor's isActive and reserves no top inset.
        ShopHomeContent(this, isActive, topInset = 0.dp)
    }

    /** Tab entry point; reserves [bottomInset] below the content. */
    @Composable
    fun TabContent(isActive: Boolean, bottomInset: Dp = 0.dp) {
        // The bottom inset is applied as padding on this box, so the content ends above it.
        Box(
            modifier = Modifier.fillMaxSize().padding(bottom = bottomInset),
            contentAlignment = Alignment.TopStart
        ) {
            // This isActive is the parameter, which shadows the constructor property, so the tab
            // host decides activity.
            ShopHomeContent(this@ShopHomeScreen, isActive, topInset = 0.dp)
        }
    }

    /**
     * Embedded entry point without the filter tabs.
     *
     * @param bottomInset space reserved below the content
     * @param topInset space reserved above the content
     */
    @Composable
    fun EmbeddedContent(
        isActive: Boolean,
        bottomInset: Dp = 0.dp,
        topInset: Dp = 0.dp
    ) {
        Box(
            modifier = Modifier.fillMaxSize().padding(bottom = bottomInset),
            contentAlignment = Alignment.TopStart
        ) {
            // Only the bottom inset is padding on the box; the top inset is handed to the content.
            ShopHomeContent(
                screen = this@ShopHomeScreen,
                isActive = isActive,
                showTabs = false,
                embedded = true,
                topInset = topInset
            )
        }
    }
}
