/*
 * Shows a creator's profile page: a header with avatar, name, follow button and counters, then a
 * two-column grid of that creator's role cards that loads more pages as you scroll. All data comes
 * from state flows on a screen model tied to the user id. The caller's name and avatar are shown
 * until the author record gives non-blank values. Scrolling near the end of the grid calls the
 * model's loadMore, tapping a card pushes a feed screen for that role, and the follow button calls
 * toggleFollow. The header builds its follow button and counters from two private helpers.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage

/**
 * fallbackName and fallbackAvatar are used while the author record is null or when its nickname or
 * portrait is blank.
 */
class AuthorProfileScreen(
    private val userId: String,
    private val fallbackName: String,
    private val fallbackAvatar: String,
) : Screen {

    @Composable
    override fun Content() {
        // Tagging by userId gives each profile on the back stack its own model instance, and the
        // factory runs only when no model exists yet for this screen and tag.
        val screenModel = rememberScreenModel(tag = userId) {
            AuthorProfileScreenModel(userId)
        }
        // Each flow is collected as Compose state, so any new emission recomposes the screen.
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
        // currentOrThrow throws if no navigator is provided. The local navigator is used only to
        // push role feeds, while going back goes through AppNavigator.
        val navigator = LocalNavigator.currentOrThrow
        val gridState = rememberLazyGridState()
        // The status bar height is applied to the inner column, so the white background still
        // fills behind the status bar while the top bar sits below it.
        val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

        // True once the last visible item is within the final four of the grid.
        val shouldLoadMore by remember {
            // derivedStateOf recomposes readers only when the boolean flips, not on every scroll
            // frame. The item count includes the hero, the header and any footer. With 10 roles
            // the grid has 12 items, so loading starts once index 8 is visible. An empty layout
            // returns false.
            derivedStateOf {
                val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull() ?: return@derivedStateOf false
                last.index >= gridState.layoutInfo.totalItemsCount - 4
            }
        }

        // A blank nickname counts as missing, so an empty string from the server still shows
        // fallbackName.
        val displayName = author?.nickname?.takeIf { it.isNotBlank() } ?: fallbackName
        val displayAvatar = author?.portrait?.takeIf { it.isNotBlank() } ?: fallbackAvatar
        // If both the server name and the fallback are blank, a fixed placeholder name is used, so
        // the avatar initial below always has a character to show.
        val safeName = displayName.ifBlank { "这位创作者" }
        val userNo = author?.userNo.orEmpty()
        // Defaults to true before loading, but userNo is empty until then, so the header shows no
        // user number either way.
        val allowCard = author?.allowCard ?: true
        val intro = author?.intro.orEmpty()
        val followerCount = author?.followerCount
        // Requiring authorLoaded keeps the follow button hidden until the author arrives, even
        // though a missing allowFollow counts as allowed.
        val authorAllowFollow = authorLoaded && (author?.allowFollow ?: true)
        val canShowFollow = !screenModel.isSelf && authorAllowFollow

        // The effect restarts only when either key changes. If a new page arrives and
        // shouldLoadMore stays true, loadMore is not called again until the user scrolls it false
        // and back true, or until hasMore changes.
        LaunchedEffect(shouldLoadMore, hasMore) {
            if (shouldLoadMore && hasMore) {
                screenModel.loadMore()
            }
        }

        // The box stacks the full-screen spinner over the column instead of placing it inside the
        // grid.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = statusTop),
            ) {
                TopBar(
                    onBack = { AppNavigator.pop() },
                    title = "创作者主页",
                    titleColor = Color(0xFF1F2937),
                    backIconTint = Color(0xFF1F2937),
                )

                // Two fixed columns share the gap constant both ways. The bottom padding of 40dp
                // keeps the last row and the footer clear of the screen edge.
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
                    // Spanning maxLineSpan puts the hero on its own full-width row. Its string key
                    // stays distinct from role ids, so it keeps its slot when roles change.
                    item(key = "hero", span = { GridItemSpan(maxLineSpan) }) {
                        AuthorHero(
                            name = safeName,
                            avatarUrl = displayAvatar,
                            userNo = userNo,
                            showUserNo = allowCard,
                            intro = intro,
                            followerCount = followerCount,
                            roleCount = total,
                            cardHidden = cardHidden,
                            showFollow = canShowFollow,
                            isFollowing = isFollowing,
                            followBusy = togglingFollow,
                            onToggleFollow = { screenModel.toggleFollow() },
                        )
                    }

                    item(key = "works-header", span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            "TA的作品",
                            color = Color(0xFF111827),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // Lazy grid keys must be unique, so two roles with the same roleId in the list
                    // would throw at layout time.
                    items(roles, key = { it.roleId }) { role ->
                        RoleCardItem(
                            role = role,
                            onClick = { navigator.push(RoleFeedScreen(role)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    // The empty hint waits until loading is false, so during the first fetch the
                    // spinner shows instead of a misleading message.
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

                    // This footer also counts toward totalItemsCount, which moves the load-more
                    // threshold by one while it is shown.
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

            // The overlay covers only the first load. Once any roles are shown, later loads use
            // the footer text and do not hide the grid.
            if (loading && roles.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFF7C5CFF))
                }
            }
        }
    }
}

// ==========================================
// 头部 · Hero 卡片
// ==========================================

@Composable
internal fun AuthorHero(
    name: String,
    avatarUrl: String,
    userNo: String,
    showUserNo: Boolean,
    intro: String,
    followerCount: Int?,
    roleCount: Long,
    cardHidden: Boolean,
    showFollow: Boolean,
    isFollowing: Boolean,
    followBusy: Boolean,
    onToggleFollow: () -> Unit,
) {
    // 透明底：不额外叠白卡
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 16.dp),
    ) {
        // The top row holds the avatar, the name column and, optionally, the follow pill.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 头像（渐变底）
            Box(
                modifier = Modifier
                    .size(68.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(listOf(Color(0xFF7C5CFF), Color(0xFFB388FF))),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A blank URL skips the image request and shows the first character of the name on
                // the gradient circle instead.
                if (avatarUrl.isNotBlank()) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        text = name.take(1),
                        color = Color.White,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Spacer(Modifier.width(14.dp))

            // Weight 1 gives the name column the leftover width, so a long name is cut with an
            // ellipsis instead of pushing the pill off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = name,
                    color = Color(0xFF111827),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The user number needs both the allowCard permission and a non-blank value, so an
                // allowed but empty number shows nothing.
                if (showUserNo && userNo.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "荟音号：${userNo}",
                        color = Color(0xFF9CA3AF),
                        fontSize = 11.sp,
                    )
                }
            }

            // 关注 pill
            if (showFollow) {
                // The spacer sits inside the condition, so no stray gap is left when the pill is
                // hidden.
                Spacer(Modifier.width(12.dp))
                FollowPill(
                    isFollowing = isFollowing,
                    busy = followBusy,
                    onClick = onToggleFollow,
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // 统计数据
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null follower count shows a dash instead of 0, so an unknown count looks different
            // from a real zero.
            StatCell(
                value = followerCount?.toString() ?: "—",
                label = "粉丝",
                modifier = Modifier.weight(1f),
            )
            // roleCount is the model's total and not the number of loaded roles, so it can be
            // larger than the number of cards shown so far.
            StatCell(
                value = roleCount.toString(),
                label = "作品",
                modifier = Modifier.weight(1f),
            )
        }

        // 名片不可见时：粉丝数不可显示
        if (cardHidden) {
            Spacer(Modifier.height(8.dp))
            // Shown only when cardHidden is true. It explains the dash above but does not change
            // it.
            Text(
                text = "对方设置了名片不可见，粉丝数看不到",
                color = Color(0xFF9CA3AF),
                fontSize = 11.sp,
            )
        }

        // 简介
        if (intro.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            // The intro is limited to three lines and then ellipsized.
            Text(
                text = intro,
                color = Color(0xFF6B7280),
                fontSize = 12.sp,
                lineHeight = 18.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun FollowPill(
    isFollowing: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
) {
    // A followed state gets a flat grey fill. Otherwise the pill uses the same purple gradient as
    // the avatar.
    val bg = if (isFollowing) {
        Modifier.background(color = Color(0xFFF3F4F6))
    } else {
        Modifier.background(
            Brush.linearGradient(listOf(Color(0xFF7C5CFF), Color(0xFFB388FF))),
        )
    }
    // Clip comes before the fill, so the 999dp radius rounds the background fully. Clickable comes
    // before padding, so the padding is part of the touch area. Because alpha comes last, only the
    // label fades while busy, and clicks are blocked during that time.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .then(bg)
            .clickable(enabled = !busy, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 7.dp)
            .alpha(if (busy) 0.55f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        // The text and its color switch together with isFollowing: grey text on grey when
        // followed, white text on the gradient otherwise.
        Text(
            text = if (isFollowing) "已关注" else "关注",
            color = if (isFollowing) Color(0xFF6B7280) else Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun StatCell(value: String, label: String, modifier: Modifier = Modifier) {
    // The caller passes a weight in modifier, so two cells split the row equally and each centers
    // its value above its label.
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value,
            color = Color(0xFF111827),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        Spacer(Modifier.height(3.dp))
        Text(label, color = Color(0xFF6B7280), fontSize = 11.sp)
    }
}
