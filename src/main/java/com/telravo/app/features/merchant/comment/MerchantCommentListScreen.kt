/*
 * Shows the merchant's comments as a paged list, with status tabs, a keyword search and infinite
 * scroll. Every piece of state comes from the screen model as flows that Content collects. Tab
 * picks, keyword edits, returning to the screen and scrolling toward the end call back into the
 * model through setStatus, setKeyword, refresh and loadMore. When the model raises sessionExpired,
 * the screen leaves for the merchant auth screen, and tapping a card opens the reply screen for
 * that comment.
 */
package com.telravo.app.features.merchant.comment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.merchant.MERCHANT_COMMENT_TABS
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.merchant.components.MerchantTabBar
import com.telravo.app.features.merchant.components.MerchantTabItem
import com.telravo.app.features.shop.ShopRefreshOnReturn
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopSearchField
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.merchant.goods.ListFooter
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.MerchantComment
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.components.ShopStarRating
import com.telravo.app.features.shop.components.clickableNoRipple

class MerchantCommentListScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel ties the model to this screen, so the chosen tab, the keyword and
        // the loaded pages survive recomposition.
        val model = rememberScreenModel { MerchantCommentListScreenModel() }
        val status by model.status.collectAsState()
        val keyword by model.keyword.collectAsState()
        val comments by model.comments.collectAsState()
        val total by model.total.collectAsState()
        val pendingCount by model.pendingCount.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val expired by model.sessionExpired.collectAsState()
        val listState = rememberLazyListState()

        ShopRefreshOnReturn { model.refresh() }
        // Keyed on expired, this runs again only when the flag changes, and it does nothing while
        // the flag is false; replace is used instead of push, so back does not return to this
        // list.
        LaunchedEffect(expired) {
            if (expired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }
        // The effect gets the list state plus hasMore and isLoadingMore, and the lambda is how it
        // asks the model for the next page.
        ShopTradeLoadMoreEffect(listState, hasMore, isLoadingMore) { model.loadMore() }

        Column(
            modifier = Modifier.fillMaxSize().background(ShopColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ShopTopBar("评价", { AppNavigator.pop() })
            // Only the tab keyed "pending" carries pendingCount as its badge; every other tab gets
            // 0L.
            MerchantTabBar(
                tabs = MERCHANT_COMMENT_TABS.map { tab ->
                    MerchantTabItem(key = tab.key, label = tab.label, badge = if (tab.key == "pending") pendingCount else 0L)
                },
                current = status,
                onSelect = { model.setStatus(it) },
            )
            Column(
                modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg).padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each edit goes straight to setKeyword; the field shows the model's keyword, not
                // a local copy.
                ShopSearchField(value = keyword, placeholder = "搜评价内容", onValueChange = { model.setKeyword(it) })
            }
            when {
                // Branch order matters: the spinner replaces the list only when nothing is loaded
                // yet, so a refresh with items on hand keeps the old list visible; before the
                // first load ends with loaded unset, the else branch draws an empty list.
                isLoading && comments.isEmpty() -> ShopLoading()
                // The empty text depends on the keyword, telling "nothing in this status" apart
                // from "no match for the search".
                loaded && comments.isEmpty() -> ShopEmptyState(if (keyword.isBlank()) "这个状态下还没有评价" else "没有匹配的评价")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys come from comment ids. Compose rejects duplicate keys in a lazy list,
                    // so a comment that an overlapping page repeats is shown once.
                    items(comments.distinctBy { it.id }, key = { it.id }) { comment ->
                        MerchantCommentCard(comment) { cm -> AppNavigator.push(MerchantCommentReplyScreen(cm.id, cm)) }
                    }
                    when {
                        // While a page is loading the footer is held back and only an empty item
                        // is added.
                        isLoadingMore -> item {}
                        // The footer needs both no further pages and more than one comment, so a
                        // one-comment list has no footer; the number shown is the model's total,
                        // not comments.size.
                        !hasMore && comments.size > 1 -> item { ListFooter("共 $total 条") }
                    }
                }
            }
        }
    }
}

/** 评价卡片：商品 + 星级 + 内容 + 时间，待审核标出；点击进回复页 */
@Composable
private fun MerchantCommentCard(comment: MerchantComment, onClick: (MerchantComment) -> Unit) {
    // A tap anywhere on the card hands this comment to onClick, with no ripple.
    ShopTradeCard(modifier = Modifier.clickableNoRipple { onClick(comment) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(comment.goodsTitle, color = ShopColors.titleText, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f))
            // A tag marks pending comments on the right, while the title takes the remaining width
            // and is cut to one line.
            if (comment.isPending) Text("待审核", color = ShopColors.accent, fontSize = 12.sp)
        }
        Spacer(Modifier.height(6.dp))
        // The rating is multiplied by 10 before it reaches ShopStarRating, so a rating of 4 is
        // passed as 40.
        ShopStarRating(comment.rating * 10, 11.dp, false)
        // A blank comment skips both its spacer and its text, so no empty gap is left.
        if (comment.content.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(comment.content, color = ShopColors.titleText, fontSize = 13.sp, maxLines = 3)
        }
        Spacer(Modifier.height(6.dp))
        // The image count is added only when there are images: three images add " · 3 张图" after
        // the formatted time, and none adds nothing.
        Text(
            shopFormatDateTime(comment.createTime) + if (comment.images.isNotEmpty()) " · ${comment.images.size} 张图" else "",
            color = ShopColors.hintText,
            fontSize = 11.sp,
        )
    }
}
