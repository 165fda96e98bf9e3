/*
 * Shows a goods item's comments, filtered by a rating tab. A screen model holds the comment list,
 * the selected rating and the loading flags as observable state. The screen collects that state
 * and asks the model for more comments as the list scrolls. Depending on the state, it shows a
 * loader, an empty state with a reload action, or a keyed list. When a comment's replies are
 * opened, it pushes a replies screen. Each tab's key doubles as the rating filter passed to the
 * model, and the empty key means all ratings.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.telravo.app.api.model.ShopComment
import com.telravo.app.features.shop.components.ShopCommentItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.features.profile.userposts.LoadMoreFooter
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.MessageText

/**
 * These keys are the values given to setRating. The empty key selects all comments and makes the
 * empty state use the generic message instead of a filter name.
 */
internal val ShopCommentRatingTabs = listOf(
    ShopTradeTab("", "全部"),
    ShopTradeTab("good", "好评"),
    ShopTradeTab("mid", "中评"),
    ShopTradeTab("bad", "差评"),
)

/**
 * Falls back to the raw key when no tab matches, so an unknown rating still produces some text.
 */
internal fun shopCommentRatingLabel(key: String): String =
    ShopCommentRatingTabs.firstOrNull { it.key == key }?.label ?: key

@Composable
internal fun ShopCommentCard(comment: ShopComment, onOpenReplies: (ShopComment) -> Unit) {
    // Wraps one comment in the shared trade card with small vertical padding. Opening replies
    // hands the comment back to the caller.
    ShopTradeCard {
        ShopCommentItem(
            comment = comment,
            contentPadding = PaddingValues(vertical = 4.dp),
            onOpenReplies = onOpenReplies,
        )
    }
}

class ShopGoodsCommentsScreen(private val goodsId: Long) : Screen {

    @Composable
    override fun Content() {
        // The tag includes goodsId, so each goods item gets its own screen model rather than
        // reusing another item's comments.
        val screenModel = rememberScreenModel(tag = "goods_comments:$goodsId") {
            ShopGoodsCommentsScreenModel(goodsId)
        }

        val comments by screenModel.comments.collectAsState()
        val rating by screenModel.rating.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val loaded by screenModel.loaded.collectAsState()

        val navigator = LocalNavigator.currentOrThrow
        val listState = rememberLazyListState()

        // Passes the list state and the paging flags to the shared effect, so further pages are
        // requested through loadMore.
        ShopTradeLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = screenModel::loadMore,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg),
        ) {
            ShopTopBar(
                title = "商品评价",
                onBack = { navigator.pop() },
            )

            ShopTradeTabBar(
                tabs = ShopCommentRatingTabs,
                current = rating,
                onSelect = { screenModel.setRating(it) },
            )

            when {
                // Shows the loader only while nothing is listed and either a load is running or
                // the first load has not finished. Once comments exist, later loads keep the list
                // on screen.
                comments.isEmpty() && (isLoading || !loaded) -> {
                    ShopLoading(modifier = Modifier.weight(1f))
                }
                // Reached only after a finished load with no results. The message names the
                // selected rating, so the key "bad" gives "没有差评".
                comments.isEmpty() -> {
                    ShopEmptyState(
                        text = if (rating.isNotBlank()) {
                            "没有${shopCommentRatingLabel(rating)}"
                        } else {
                            "还没有评价"
                        },
                        icon = Iconsax.Outline.MessageText,
                        actionText = "重新加载",
                        onAction = screenModel::refresh,
                        modifier = Modifier.weight(1f),
                    )
                }
                else -> {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Each key combines a prefix with the comment id, so item state follows
                        // its comment as pages are appended. Duplicate ids across pages would make
                        // the keys collide.
                        items(
                            count = comments.size,
                            key = { index -> "goods_comment_${comments[index].id}" },
                        ) { index ->
                            val comment = comments[index]
                            // The replies screen receives both the selected comment's id and the
                            // comment object itself.
                            ShopCommentCard(
                                comment = comment,
                                onOpenReplies = { selected ->
                                    navigator.push(
                                        ShopCommentRepliesScreen(
                                            commentId = selected.id,
                                            comment = selected,
                                        ),
                                    )
                                },
                            )
                        }
                        // This footer sits inside the non-empty branch, so the empty flag passed
                        // to it is always false here.
                        item(key = "load_more") {
                            LoadMoreFooter(isLoadingMore, hasMore, comments.isEmpty())
                        }
                    }
                }
            }
        }
    }
}
