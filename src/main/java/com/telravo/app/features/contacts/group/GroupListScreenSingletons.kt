/*
 * Shared lazy-list item bodies that add vertical gaps, one fixed at 8dp and one sized to the home
 * bottom bar inset.
 */
package com.telravo.app.features.contacts.group

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telravo.app.features.home.BOTTOM_BAR_CONTENT_INSET

/**
 * A top-level value, so every use reuses the same lambda.
 */
internal val spacer8dp: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }

/**
 * Height follows BOTTOM_BAR_CONTENT_INSET.
 */
internal val bottomBarInsetSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(BOTTOM_BAR_CONTENT_INSET))
}
