/*
 * Shows a viewing-history list built on Compose and Voyager, fed by the StateFlows of a
 * ViewHistoryScreenModel. When the cached app settings disable the circle feature it shows only
 * the top bar and a notice. Otherwise two effects watch the list state: one is given the latest
 * posts and the active video id, the other the model and the paging flags. A confirm dialog sits
 * between the clear action and the model's clearAll call.
 */
package com.telravo.app.features.profile.viewhistory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.AppConfigApi
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.bubblecircle.displayType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.font.FontWeight
import com.telravo.app.core.navigation.AppNavigator
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.Eye

/**
 * Holds no state of its own; everything Content reads comes from the screen model, the cached
 * settings flow or remembered local state.
 */
class ViewHistoryScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel creates the model once for this screen and returns the same instance
        // on recomposition, so its flows and paging progress persist while the user stays here.
        val screenModel: ViewHistoryScreenModel = rememberScreenModel { ViewHistoryScreenModel() }
        val posts by screenModel.posts.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val isClearing by screenModel.isClearing.collectAsState()
        val settings by AppConfigApi.cachedSettingsFlow.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        var showConfirmClear by remember { mutableStateOf(false) }

        // Returning here means the list state, the active video id and both effects below leave
        // the composition, so turning the feature back on starts from a fresh scroll position and
        // relaunched effects.
        if (!settings.circleEnabled) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFFF9FAFB))
            ) {
                // Called with its defaults, so the clear action is hidden while the feature is
                // off.
                ViewHistoryTopBar()
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "圈子功能已关闭",
                        color = Color(0xFF9CA3AF),
                        fontSize = 14.sp,
                    )
                }
            }
            return
        }

        val listState = rememberLazyListState()
        val activeVideoPostId = remember { mutableStateOf<String?>(null) }
        // Wrapping these values in State objects lets a running effect read the current value at
        // any moment without being cancelled and relaunched each time the value changes.
        val latestPosts = rememberUpdatedState(posts)
        val latestHasMore = rememberUpdatedState(hasMore)
        val latestIsLoading = rememberUpdatedState(isLoading)
        val latestIsLoadingMore = rememberUpdatedState(isLoadingMore)

        // Keyed on posts as well, so it restarts whenever the list changes, and again when a page
        // is appended.
        LaunchedEffect(listState, posts) {
            trackActiveVideoPost(listState, latestPosts, activeVideoPostId)
        }

        // Keyed only on listState, so this effect is not relaunched when posts, hasMore or the
        // loading flags change; it reads their latest values through rememberUpdatedState.
        LaunchedEffect(listState) {
            loadMoreWhenNearEnd(listState, screenModel, latestPosts, latestHasMore, latestIsLoading, latestIsLoadingMore)
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF9FAFB))
        ) {
            ViewHistoryTopBar(
                showClear = posts.isNotEmpty(),
                clearing = isClearing,
                onClearClick = { showConfirmClear = true },
            )

            // Branch order matters. For example, isLoading with zero posts shows the spinner,
            // while isLoading with five posts falls through to the list, so a reload keeps the
            // current items visible.
            when {
                isLoading && posts.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = Color(0xFFE92817),
                            strokeWidth = 2.5.dp,
                        )
                    }
                }

                posts.isEmpty() && !isLoading -> {
                    // The lambda asks the model for the first page again.
                    ViewHistoryEmptyState(
                        onRefresh = { screenModel.loadFirstPage() },
                    )
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp)
                            .padding(top = 12.dp, bottom = 20.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Keys must be unique across all loaded pages, because LazyColumn throws
                        // on duplicate keys. The id key also keeps each item's remembered state
                        // tied to its post when items shift.
                        items(
                            count = posts.size,
                            key = { posts[it].id },
                            contentType = { posts[it].displayType() },
                        ) { index ->
                            ViewHistoryItemContent(posts, screenModel, navigator, activeVideoPostId)(this, index)
                        }

                        // Footer: paging spinner or end-of-list hint
                        item {
                            // The paging spinner takes precedence over the end hint. If no more
                            // pages remain and nothing is loading, the footer shows the hint; in
                            // any other state the footer is empty.
                            when {
                                isLoadingMore -> {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 20.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(22.dp),
                                            color = Color(0xFF9CA3AF),
                                            strokeWidth = 2.dp,
                                        )
                                    }
                                }

                                !hasMore && posts.isNotEmpty() -> {
                                    Text(
                                        text = "没有更多记录",
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 20.dp),
                                        color = Color(0xFF9CA3AF),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Drawn after the Column, so the dialog overlays the whole screen.
        if (showConfirmClear) {
            // Confirm hides the dialog before starting clearAll, so it cannot be confirmed twice.
            // Dismiss only hides it and leaves the history untouched.
            IosConfirmDialog(
                title = "清空观看记录",
                message = "确定要清空全部观看记录吗？清空后无法恢复。",
                confirmText = "清空",
                confirmColor = Color(0xFFE53935),
                onConfirm = {
                    showConfirmClear = false
                    screenModel.clearAll()
                },
                onDismiss = { showConfirmClear = false },
            )
        }
    }
}

/**
 * Draws the white bar below the status bar with back, title and an optional clear action. All
 * parameters default to a bar without the clear action.
 */
@Composable
private fun ViewHistoryTopBar(
    showClear: Boolean = false,
    clearing: Boolean = false,
    onClearClick: () -> Unit = {},
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .height(48.dp),
    ) {
        IconButton(
            onClick = { AppNavigator.pop() },
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 4.dp)
                .size(40.dp),
        ) {
            Icon(
                imageVector = Iconsax.Outline.ArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF222222),
            )
        }
        Text(
            text = "观看记录",
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF111827),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (showClear) {
            // While a clear is running, the label switches to an in-progress text and turns
            // lighter, and clicks are disabled. The padding after clickable enlarges the touch
            // area, while the end padding before it stays outside that area.
            Text(
                text = if (clearing) "清空中…" else "清空",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 8.dp)
                    .clickable(enabled = !clearing, onClick = onClearClick)
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                color = if (clearing) Color(0xFF9CA3AF) else Color(0xFF6B7280),
                fontSize = 14.sp,
            )
        }
    }
    // This divider is a sibling of the bar's Box, so it sits under the 48 dp bar and is not
    // affected by the status bar padding.
    Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFFF3F4F6)))
}

/**
 * Takes onRefresh but lays out only a centred icon and two lines of text, placed 100 dp from the
 * top.
 */
@Composable
private fun ViewHistoryEmptyState(onRefresh: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 100.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Iconsax.Outline.Eye,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color(0xFFD1D5DB),
        )
        Spacer(Modifier.height(12.dp))
        Text(text = "暂无观看记录", color = Color(0xFF9CA3AF), fontSize = 14.sp)
        Spacer(Modifier.height(4.dp))
        Text(text = "浏览荟音圈帖子后将出现在这里", color = Color(0xFFD1D5DB), fontSize = 12.sp)
    }
}
