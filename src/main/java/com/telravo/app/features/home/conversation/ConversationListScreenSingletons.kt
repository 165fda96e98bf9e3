/*
 * Holds fixed lazy-list item content as composable lambdas with a LazyItemScope receiver, ready to
 * pass straight to an item call. Because they are vals of an object, each is created once and
 * shared by every call site.
 */
package com.telravo.app.features.home.conversation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telravo.app.features.home.conversation.widgets.ActionButtonsRow
import com.telravo.app.features.home.conversation.widgets.EmptyState
import com.telravo.app.features.home.conversation.widgets.LoadingState

/** Extracted singleton composable item content for ConversationListScreen. */
internal object ConversationListScreenSingletons {

    val actionButtonsItem: @Composable LazyItemScope.() -> Unit = {
        ActionButtonsRow()
    }

    val actionsSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(10.dp))
    }

    /**
     * fillParentMaxSize(0.7f) comes from the LazyItemScope receiver and sizes the box to 70
     * percent of the list viewport's width and height, with the indicator pinned to its top
     * center.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillParentMaxSize(0.7f),
            contentAlignment = Alignment.TopCenter
        ) {
            LoadingState()
        }
    }

    /**
     * Uses the same 70 percent, top-centered box as loadingItem, so either state fills the same
     * area.
     */
    val emptyItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillParentMaxSize(0.7f),
            contentAlignment = Alignment.TopCenter
        ) {
            EmptyState()
        }
    }

    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(80.dp))
    }
}
