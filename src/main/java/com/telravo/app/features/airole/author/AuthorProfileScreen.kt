package com.telravo.app.features.airole.author

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.airole.components.ROLE_GRID_GAP
import com.telravo.app.features.airole.components.ROLE_GRID_PAGE_PADDING
import com.telravo.app.features.airole.components.RoleCardItem
import com.telravo.app.features.airole.feed.RoleFeedScreen
import com.telravo.app.features.aivoice.components.TopBar

class AuthorProfileScreen(
    private val userId: String,
    private val fallbackName: String,
    private val fallbackAvatar: String,
) : Screen {

    @Composable
    override fun Content() {
        // Tagging by userId gives each author their own model, so opening another author's profile
        // does not reuse this one's state.
        val screenModel = rememberScreenModel(tag = userId) {
            AuthorProfileScreenModel(userId)
        }
        val author by screenModel.author.collectAsState()
        val authorLoaded by screenModel.authorLoaded.collectAsState()
        val cardHidden by screenModel.cardHidden.collectAsState()
        val roles by screenModel.roles.collectAsState()
        val total by screenModel.roleTotal.collectAsState()
        val loading by screenModel.isLoading.collectAsState()
        val loadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val isFollowing by screenModel.isFollowing.collectAsState()
        val togglingFollow by screenModel.isTogglingFollow.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val gridState = rememberLazyGridState()
        val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

        // True once the last visible item is within the final four of the grid.
        val shouldLoadMore by remember {
            derivedStateOf {
                val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull() ?: return@derivedStateOf false
                // Indices count the hero and header items too. With 2 of those plus 10 roles, the
                // total is 12, so loading starts once index 8 is visible, about two rows of cards
                // from the end.
                last.index >= gridState.layoutInfo.totalItemsCount - 4
            }
        }

        // A blank or missing nickname falls back to the name passed in; if that is blank too, the
        // generic label below is shown.
        val displayName = author?.nickname?.takeIf { it.isNotBlank() } ?: fallbackName
        val displayAvatar = author?.portrait?.takeIf { it.isNotBlank() } ?: fallbackAvatar
        val safeName = displayName.ifBlank { "这位创作者" }
        val userNo = author?.userNo.orEmpty()
        // With no author data yet, the card is treated as allowed.
        val allowCard = author?.allowCard ?: true
        val intro = author?.intro.orEmpty()
        val followerCount = author?.followerCount
        // Until the author has loaded, the follow button stays hidden, even though allowFollow
        // defaults to true, so it cannot appear and then vanish for an author who disallows
        // following.
        val authorAllowFollow = authorLoaded && (author?.allowFollow ?: true)
        // An author never sees a follow button on their own profile.
        val canShowFollow = !screenModel.isSelf && authorAllowFollow

        // The effect restarts only when one of these keys changes. A load fires when
        // shouldLoadMore turns true, or when hasMore turns true while already near the end.
        LaunchedEffect(shouldLoadMore, hasMore) {
            if (shouldLoadMore && hasMore) {
                screenModel.loadMore()
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
        ) {
            // The status bar inset is applied by hand here, so the top bar sits below it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = statusTop),
            ) {
                TopBar(
                    onBack = { AppNavigator.pop() },
                    title = "创作者主页",
                    titleColor = Color(0xFF1F2937),
                    actionColor = Color(0xFF1F2937),
                )

                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(
                        start = ROLE_GRID_PAGE_PADDING,
                        top = 0.dp,
                        end = ROLE_GRID_PAGE_PADDING,
                        bottom = 40.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(ROLE_GRID_GAP),
                    horizontalArrangement = Arrangement.spacedBy(ROLE_GRID_GAP),
                ) {
                    // The hero and the header span both columns and take indices 0 and 1, which
                    // the load-more threshold counts.
                    item(key = "hero", span = { GridItemSpan(maxLineSpan) }) {
                        AuthorHero(
                            name = safeName,
                            avatar = displayAvatar,
                            userNo = userNo,
                            allowCard = allowCard,
                            intro = intro,
                            followerCount = followerCount,
                            worksCount = total,
                            cardHidden = cardHidden,
                            allowFollow = canShowFollow,
                            isFollowing = isFollowing,
                            isTogglingFollow = togglingFollow,
                            onFollowClick = { screenModel.toggleFollow() },
                        )
                    }

                    item(key = "works-header", span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            "TA的作品",
                            color = RoleTextSecondary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // roleId is the lazy key, so each roleId in roles must be unique or the grid
                    // throws.
                    items(roles, key = { it.roleId }) { role ->
                        RoleCardItem(
                            item = role,
                            onClick = { navigator.push(RoleFeedScreen(role)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    // The empty message waits until loading ends so it does not flash during the
                    // first fetch.
                    if (roles.isEmpty() && !loading) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text(
                                "暂无作品",
                                color = Color(0xFFBBBBBB),
                                fontSize = 14.sp,
                                modifier = Modifier.padding(top = 20.dp),
                            )
                        }
                    }

                    // Paging shows this footer instead of the full-screen spinner.
                    if (loadingMore) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text(
                                "加载中…",
                                color = Color(0xFFBBBBBB),
                                fontSize = 12.sp,
                                modifier = Modifier.padding(vertical = 8.dp),
                            )
                        }
                    }
                }
            }

            // Drawn after the column in the Box, so it overlays the grid, but only for the first
            // load while nothing is listed.
            if (loading && roles.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFF7C5CFF))
                }
            }
        }
    }
}
