/*
 * Shows a two-page follow list, page 0 being the accounts the user follows and page 1 their
 * followers, with all list, paging and dialog state held in a Voyager screen model and collected
 * here as Compose state. The selected tab is kept in step both ways: tapping the top bar updates
 * the model and then scrolls the pager, and swiping the pager reports the new page back to the
 * model. Each page shows a skeleton, an empty state or a lazy list that asks the model for more
 * rows near its end. Unfollowing goes through a confirmation dialog driven by the model's
 * pendingUnfollow value.
 */
package com.telravo.app.features.follow

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.profile.FriendProfileScreen
import kotlinx.coroutines.launch

/**
 * initialTab is used directly as a page index, so only 0 or 1 match the two pages the pager is
 * given.
 */
class FollowerListScreen(private val initialTab: Int = 0) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // rememberScreenModel keeps the same model for this screen across recompositions, so lists
        // already loaded survive them.
        val model = rememberScreenModel { FollowerListScreenModel() }
        val scope = rememberCoroutineScope()
        val pagerState = rememberPagerState(initialPage = initialTab, pageCount = { 2 })

        // Keyed on Unit, this runs once on first composition, so the model starts on the same tab
        // the pager opens on.
        LaunchedEffect(Unit) {
            model.selectTab(initialTab)
        }

        val following by model.following.collectAsState()
        val followers by model.followers.collectAsState()
        val selectedTab by model.selectedTab.collectAsState()
        val loadedTabs by model.loadedTabs.collectAsState()
        val loadingMoreTabs by model.loadingMoreTabs.collectAsState()
        val pendingUnfollow by model.pendingUnfollow.collectAsState()

        // The effect restarts each time the pager's page changes. The check skips selectTab when
        // the model already holds that page, as after a top-bar tap, which selects first and then
        // scrolls.
        LaunchedEffect(pagerState.currentPage) {
            if (pagerState.currentPage != selectedTab) {
                model.selectTab(pagerState.currentPage)
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // scrollToPage suspends, so it runs in the remembered coroutine scope, after the model
            // has already been told the new tab.
            FollowTopBar(
                selectedTab = selectedTab,
                onBack = { navigator.pop() },
                onTabSelected = { tab ->
                    model.selectTab(tab)
                    scope.launch { pagerState.scrollToPage(tab) }
                }
            )

            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { pageIndex ->
                val displayList = if (pageIndex == 0) following else followers
                val hasLoaded = pageIndex in loadedTabs
                val isLoadingMore = pageIndex in loadingMoreTabs

                // The skeleton appears only while the tab is unloaded and still empty. A loaded
                // empty tab gets the empty state. Any non-empty list is drawn even before its tab
                // is marked loaded.
                if (!hasLoaded && displayList.isEmpty()) {
                    FollowListSkeleton()
                } else if (displayList.isEmpty()) {
                    EmptyFollowState(pageIndex)
                } else {
                    val listState = rememberLazyListState()

                    // scroll listener: load the next page when nearing the end of the list
                    LaunchedEffect(listState, displayList, isLoadingMore) {
                        // snapshotFlow emits the index of the last visible row as scrolling
                        // changes it. With 20 rows, any index from 17 up calls loadMore for this
                        // page. Because the effect is keyed on the list and the loading flag, it
                        // restarts with fresh values after each append or loading change.
                        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
                            .collect { lastVisible ->
                                if (lastVisible == null) return@collect
                                if (lastVisible >= displayList.size - 3 && !isLoadingMore) {
                                    model.loadMore(pageIndex)
                                }
                            }
                    }

                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 24.dp)
                    ) {
                        items(
                            count = displayList.size,
                            key = { "${pageIndex}_${displayList[it].userId}" }
                        ) { index ->
                            val item = displayList[index]
                            // The profile screen is pushed through AppNavigator, not the local
                            // navigator, with the userId passed as a string.
                            FollowItemRow(
                                item = item,
                                onClick = {
                                    AppNavigator.push(
                                        FriendProfileScreen(
                                            item.userId.toString(),
                                            item.nickname,
                                            item.portrait
                                        )
                                    )
                                },
                                onFollow = { model.followUser(item) },
                                onUnfollow = { model.showUnfollowDialog(item) }
                            )
                        }

                        // The footer row is added only while this page is listed in
                        // loadingMoreTabs, after the last user row.
                        if (isLoadingMore) {
                            item { LoadingFooter() }
                        }
                    }
                }
            }
        }

        // Ask for confirmation before unfollowing
        pendingUnfollow?.let { item ->
            UnfollowConfirmDialog(
                nickname = item.nickname,
                onDismiss = { model.dismissUnfollowDialog() },
                onConfirm = { model.confirmUnfollow() }
            )
        }
    }
}
