/*
 * Shows a search screen over one conversation's messages. The screen model exposes the query, tab,
 * results and paging state as flows. Content collects them and passes them to a top bar, a tab bar
 * and a results list. Typing, tab picks and load-more requests go back to the model, and tapping a
 * result opens a read-only chat aimed at that message.
 */
package com.telravo.app.features.chat.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.chat.readonly.ReadOnlyChatScreen

/**
 * conversationID and isGroup are fixed for the screen's life. They feed both the screen model and
 * the read-only chat opened from a result.
 */
class MessageSearchScreen(
    private val conversationID: String,
    private val isGroup: Boolean = false,
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val focusManager = LocalFocusManager.current
        // rememberScreenModel keeps one model per screen instance, so this factory runs only when
        // the model is first created and search state lasts across recompositions.
        val screenModel = rememberScreenModel {
            MessageSearchScreenModel(conversationID, isGroup)
        }
        val query by screenModel.query.collectAsState()
        val tab by screenModel.tab.collectAsState()
        val results by screenModel.results.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val initialLoaded by screenModel.initialLoaded.collectAsState()

        val focusRequester = remember { FocusRequester() }
        // Keying the effect on Unit runs it once when Content enters composition. This puts focus
        // on the search field at first display, not on every recomposition.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(PageBg)
                .systemBarsPadding()
                .clearFocusOnTap(focusManager),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The same focusRequester goes to the top bar so the request above lands on its field.
            MessageSearchTopBar(
                query = query,
                onQueryChange = screenModel::updateQuery,
                onBack = { navigator.pop() },
                focusRequester = focusRequester,
            )
            TabBar(tab = tab, onTabSelected = screenModel::selectTab)
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // A tap pushes the read-only chat on top of this screen instead of replacing it,
                // so going back returns to the same search model. sessionType is 2 for groups and
                // 1 otherwise, and clientMsgID names the message to target.
                ResultsList(
                    results = results,
                    query = query,
                    tab = tab,
                    isGroup = isGroup,
                    isLoading = isLoading,
                    hasMore = hasMore,
                    initialLoaded = initialLoaded,
                    onLoadMore = screenModel::loadMore,
                    onOpenMessage = { msg ->
                        navigator.push(
                            ReadOnlyChatScreen(
                                conversationID = conversationID,
                                anchorClientMsgID = msg.clientMsgID,
                                conversationType = if (isGroup) 2 else 1,
                            )
                        )
                    },
                )
            }
        }
    }
}
