/*
 * Shows the group-buy notification list as a Voyager screen whose state lives in a
 * GroupBuyNoticeScreenModel. The screen collects the model's flows for items, loading flags,
 * paging and error text, then picks one of four views: a spinner, an error view with retry, an
 * empty message, or the list. Scroll position feeds a load-more effect that calls the model's
 * loadMore. Tapping a row first asks the model to mark it read, then pushes a detail screen chosen
 * by the notification's bizType. A top-bar action marks everything read while any loaded notice is
 * unread.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.core.model.rememberScreenModel
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoadMoreFooter
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.NotificationBing
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.model.GroupBuyNotification

/**
 * Holds no state of its own; all list data and paging flags come from the screen model retrieved
 * in Content.
 */
class GroupBuyNoticeScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Voyager keeps the model for this screen under the given tag, so the factory lambda runs
        // only when no model exists yet, and the list survives recomposition.
        val model: GroupBuyNoticeScreenModel = rememberScreenModel(tag = "groupbuy_notice") {
            GroupBuyNoticeScreenModel()
        }
        val items by model.items.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val errorMessage by model.errorMessage.collectAsState()
        // Counted only over the pages already loaded, so unread notices on pages not fetched yet
        // are not included; readStatus values 0, 1, 0 give a count of 2.
        val unreadCount = items.groupBuyUnreadCount()
        val listState = rememberLazyListState()

        // Gets the list state together with the current hasMore and isLoadingMore flags, and
        // model::loadMore as the callback for fetching the next page.
        GroupBuyLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = model::loadMore
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg)
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                GroupBuyTopBar(
                    title = "团购通知",
                    onBack = { navigator.pop() },
                    trailing = {
                        // "Mark all read" only shows while there are unread notices
                        if (unreadCount > 0) {
                            Text(
                                text = "全部已读",
                                color = GroupBuyColors.subText,
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .groupBuyClickable {
                                        // Only the model changes here; the button hides on its own
                                        // once the collected items report no unread entries.
                                        model.markAllRead()
                                    }
                                    .padding(horizontal = 10.dp, vertical = 8.dp)
                            )
                        } else {
                            // Fills the trailing slot when there is no button, so the title layout
                            // keeps a right-hand margin.
                            Spacer(Modifier.width(10.dp))
                        }
                    }
                )

                // The branches are checked in order, and each of the first four needs an empty
                // list. Once items exist, loading and error states no longer replace the list. An
                // error that arrives after page one keeps the loaded rows visible.
                when {
                    isLoading && items.isEmpty() -> {
                        GroupBuyLoading(Modifier.weight(1f))
                    }

                    // The retry reloads from the first page rather than resuming paging.
                    errorMessage.isNotBlank() && items.isEmpty() -> {
                        GroupBuyEmptyView(
                            message = errorMessage,
                            modifier = Modifier.weight(1f),
                            icon = Iconsax.Outline.NotificationBing,
                            actionText = "重新加载",
                            onAction = { model.loadFirstPage() }
                        )
                    }

                    // An empty list counts as "no notices" only after the model reports it has
                    // loaded. Otherwise the next branch keeps showing the spinner.
                    items.isEmpty() && loaded -> {
                        GroupBuyEmptyView(
                            message = "暂无团购通知",
                            modifier = Modifier.weight(1f),
                            icon = Iconsax.Outline.NotificationBing
                        )
                    }

                    // Covers the gap before the first load starts, when nothing is loading, there
                    // is no error, and loaded is still false.
                    items.isEmpty() -> {
                        GroupBuyLoading(Modifier.weight(1f))
                    }

                    else -> {
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            state = listState,
                            contentPadding = PaddingValues(10.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // notificationId is the row key, so it must be unique across all
                            // loaded pages; LazyColumn rejects duplicate keys. Clicking calls
                            // markRead before openNoticeTarget, so the read state is updated even
                            // when the navigation that follows does nothing.
                            items(
                                items = items,
                                key = { it.notificationId }
                            ) { item ->
                                NoticeRow(
                                    notification = item,
                                    onClick = {
                                        model.markRead(item)
                                        openNoticeTarget(navigator, item)
                                    }
                                )
                            }
                            // Added after the last row as its own item. isEmpty is always false
                            // here, because this branch is reached only with a non-empty list.
                            item {
                                GroupBuyLoadMoreFooter(
                                    isLoadingMore = isLoadingMore,
                                    hasMore = hasMore,
                                    isEmpty = items.isEmpty()
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one notification card. readStatus 0 is treated as unread and gets a dot marker and a
 * heavier title.
 */
@Composable
private fun NoticeRow(
    notification: GroupBuyNotification,
    onClick: () -> Unit,
) {
    GroupBuyTradeCard(
        modifier = Modifier.groupBuyClickable(onClick = onClick),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unread marker
                    if (notification.readStatus == 0) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .background(GroupBuyColors.accent, CircleShape),
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    // A blank title falls back to the default label, and the text is cut to one
                    // line with an ellipsis.
                    Text(
                        text = notification.title.ifBlank { "团购通知" },
                        modifier = Modifier.weight(1f),
                        color = GroupBuyColors.titleText,
                        fontSize = 14.sp,
                        fontWeight = if (notification.readStatus == 0) FontWeight.SemiBold else FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                // The spacer sits inside the check so that a blank content field leaves no empty
                // gap.
                if (notification.content.isNotBlank()) {
                    Spacer(Modifier.height(5.dp))
                    Text(
                        text = notification.content,
                        color = GroupBuyColors.subText,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                }

                // Like the content block, the timestamp and its spacing appear only when the
                // string is non-blank.
                if (notification.createTime.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    // take(16) keeps at most the first 16 characters, and shorter strings show
                    // unchanged.
                    Text(
                        text = notification.createTime.take(16),
                        color = GroupBuyColors.hintText,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * Returns without navigating when bizId is blank or "0", and an unlisted bizType matches no
 * branch, so nothing happens. The "review_reply" branch ignores bizId and opens the order list. It
 * still needs a usable bizId to get past the early return.
 */
private fun openNoticeTarget(navigator: Navigator, item: GroupBuyNotification) {
    val bizId = item.bizId
    if (bizId.isBlank() || bizId == "0") return
    when (item.bizType) {
        "pay_success" -> navigator.push(GroupBuyOrderDetailScreen(bizId))
        "verify_success", "expire_remind" -> navigator.push(GroupBuyVoucherQrScreen(bizId))
        "refund_success", "refund_apply" -> navigator.push(GroupBuyRefundDetailScreen(bizId))
        "review_reply" -> navigator.push(GroupBuyOrderListScreen())
    }
}

/** 未读通知数（readStatus 为 0 即未读）。 */
private fun List<GroupBuyNotification>.groupBuyUnreadCount(): Int = count { it.readStatus == 0 }
