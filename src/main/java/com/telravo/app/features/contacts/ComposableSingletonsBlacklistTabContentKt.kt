package com.telravo.app.features.contacts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telravo.app.features.home.BOTTOM_BAR_CONTENT_INSET

/**
 * One shared instance of this lambda, so every list that uses it reuses it rather than allocating
 * a new one.
 */
object ComposableSingletonsBlacklistTabContentKt {
    // Bottom spacer so the last list item is not hidden behind the bottom bar
    internal val blacklistBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(BOTTOM_BAR_CONTENT_INSET))
    }
}
