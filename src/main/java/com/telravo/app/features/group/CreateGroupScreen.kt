/*
 * Builds the group-creation screen: it reads the screen model's friends, selected IDs, search text
 * and chosen group type as Compose state, and shows a top bar, one of two tab bodies, and a bottom
 * bar. Search filtering happens locally. Search edits, selection toggles and the type choice go
 * back to the screen model, which owns that state. The bottom bar's flags come from whether any
 * friend is selected and whether a type is chosen. Its create action hands the model a callback
 * that pops the navigator.
 */
package com.telravo.app.features.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalFocusManager

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.core.ui.clearFocusOnTap

/**
 * CreateGroup Screen — two-tab layout (选择联系人 + 选择群类型).
 * State is hoisted to [CreateGroupScreenModel] (Voyager Screen Model).
 */
class CreateGroupScreen : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // rememberScreenModel keeps one model for this screen across recompositions, so the
        // collected flows and selections are not reset on each redraw.
        val screenModel = rememberScreenModel { CreateGroupScreenModel() }

        val friends by screenModel.friends.collectAsState()
        val selectedUserIDs by screenModel.selectedUserIDs.collectAsState()
        val searchQuery by screenModel.searchQuery.collectAsState()
        val selectedGroupType by screenModel.selectedGroupType.collectAsState()

        // Tab selection (0=选择联系人, 1=选择群类型)
        val selectedTab = remember { mutableStateOf(0) }

        // Keyed on friends and searchQuery, so filtering reruns only when either changes. A blank
        // query returns the full list as is. Otherwise the match is a case-insensitive substring
        // test on showName or userID after trimming, so " Ann " matches a showName of "Joanna".
        val filteredFriends = remember(friends, searchQuery) {
            if (searchQuery.isBlank()) friends
            else {
                val q = searchQuery.trim().lowercase()
                friends.filter { friend ->
                    friend.showName.lowercase().contains(q) || friend.userID.lowercase().contains(q)
                }
            }
        }

        val focusManager = LocalFocusManager.current
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(BgGradientStart, BgGradientMid, BgGradientEnd), endY = 800f))
                .clearFocusOnTap(focusManager),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CreateGroupTopBar(
                selectedTab = selectedTab.value,
                onTabSelect = { selectedTab.value = it },
                onNavigateBack = { navigator.pop() },
            )

            // weight(1f) gives the tab body all height left over by the two bars, keeping the
            // bottom bar pinned to the bottom.
            Box(modifier = Modifier.weight(1f)) {
                // The tab index lives only in this remember state, not in the screen model. Any
                // value other than 0 or 1 leaves the body empty.
                when (selectedTab.value) {
                    0 -> SelectPeopleTab(
                        friends = filteredFriends,
                        selectedUserIDs = selectedUserIDs,
                        searchQuery = searchQuery,
                        onSearchQueryChange = { screenModel.updateQuery(it) },
                        onToggleSelect = { screenModel.toggleSelect(it) },
                    )
                    1 -> GroupTypeTab(
                        groupTypes = screenModel.groupTypes,
                        selectedGroupType = selectedGroupType,
                        onSelectGroupType = { screenModel.selectGroupType(it) },
                    )
                }
            }

            // canAdvance needs at least one selected user and canCreate needs a non-null group
            // type. onGoToTab0 lets the bar switch the view back to the people tab.
            CreateGroupBottomBar(
                selectedTabIndex = selectedTab.value,
                canAdvance = selectedUserIDs.isNotEmpty(),
                canCreate = selectedGroupType != null,
                onCreate = { screenModel.createGroup { navigator.pop() } },
                onGoToTab0 = { selectedTab.value = 0 },
            )
        }
    }
}
