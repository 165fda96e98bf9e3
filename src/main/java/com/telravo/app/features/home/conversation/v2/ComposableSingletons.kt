package com.telravo.app.features.home.conversation.v2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telravo.app.features.home.BOTTOM_BAR_CONTENT_INSET

// List item that keeps the last conversation row clear of the bottom bar.
internal val bottomInsetSpacerItem: @Composable LazyItemScope.() -> Unit =
    @Composable {
        // Uses the shared bar inset, so changing BOTTOM_BAR_CONTENT_INSET resizes this gap along
        // with the bar's reserved space.
        Spacer(Modifier.height(BOTTOM_BAR_CONTENT_INSET))
    }
