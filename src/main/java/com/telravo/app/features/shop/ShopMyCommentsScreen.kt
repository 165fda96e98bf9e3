package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.features.profile.userposts.LoadMoreFooter
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopSearchField
import com.telravo.app.features.shop.components.ShopTopBar

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.messageText

class ShopMyCommentsScreen : Screen {

    @Composable
    override fun Content() {
        val model = rememberScreenModel(tag = "shop_my_comments") { ShopMyCommentsScreenModel() }
        val comments by model.comments.collectAsState()
        val keyword by model.keyword.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        // Held above the when, so the scroll position persists while the list briefly switches to
        // loading or empty.
        val listState = rememberLazyListState()
        // Remembered per model so the callback keeps the same identity across recompositions.
        val handleLoadMore = remember(model) { { model.loadMore() } }
        ShopTradeLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = handleLoadMore,
        )

        // pop() returns a Boolean; the trailing Unit makes the lambda a () -> Unit.
        val onBack = remember(navigator) { { navigator.pop(); Unit } }
        val onKeywordChange = remember(model) { { v: String -> model.setKeyword(v) } }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                ShopTopBar(title = "我的评价", onBack = onBack)
                ShopSearchField(
                    value = keyword,
                    placeholder = "搜索商品名",
                    onValueChange = onKeywordChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                )
                when {
                    // The spinner replaces content only while nothing is shown yet; a reload that
                    // already has items keeps the list on screen.
                    isLoading && comments.isEmpty() -> ShopLoading(Modifier.weight(1f))
                    // A non-blank keyword means the search emptied the list, so the message
                    // differs from the no-comments case.
                    comments.isEmpty() -> ShopEmptyState(
                        message = if (keyword.isNotBlank()) "没有找到相关评价" else "还没有发表过评价",
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.messageText,
                    )
                    else -> LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        items(
                            comments,
                            key = { "my_comment_${it.id}" },
                        ) { comment ->
                            val onGoodsClick = remember(navigator, comment) {
                                { navigator.push(ShopGoodsDetailScreen(comment.goodsId)); Unit }
                            }
                            // Keyed on comment, so a changed item gets a callback with its own
                            // goodsId.
                            val onCommentsClick = remember(navigator, comment) {
                                { navigator.push(ShopGoodsCommentsScreen(comment.goodsId)); Unit }
                            }
                            ShopMyCommentRow(
                                comment = comment,
                                onGoodsClick = onGoodsClick,
                                onCommentsClick = onCommentsClick,
                            )
                        }
                        // The footer sits inside the else branch, so comments is never empty here
                        // and isEmpty is always false.
                        item(key = "load_more") {
                            LoadMoreFooter(
                                isLoadingMore = isLoadingMore,
                                hasMore = hasMore,
                                isEmpty = comments.isEmpty(),
                            )
                        }
                    }
                }
            }
        }
    }
}
