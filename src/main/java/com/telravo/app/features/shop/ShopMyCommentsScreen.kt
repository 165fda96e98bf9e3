/*
 * Lists the user's shop comments and lets them filter the list by goods name and page through more
 * of it. State comes from ShopMyCommentsScreenModel: Content collects its keyword, list and
 * loading flags, sends keyword edits back through setKeyword, and passes the list state and flags
 * to ShopTradeLoadMoreEffect with model.loadMore as its callback. Each comment is drawn by
 * ShopMyCommentRow, whose taps open the goods detail screen, that goods' comment list, or a
 * full-screen image preview.
 */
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
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.ShopMyComment
import com.telravo.app.features.chat.preview.MediaPreviewController
import com.telravo.app.features.shop.components.clickableNoRipple
import io.github.rabehx.iconsax.outline.Star1

class ShopMyCommentsScreen : Screen {

    @Composable
    override fun Content() {
        // The fixed tag makes rememberScreenModel hand back the same model for this screen while
        // it stays in the navigator, so the list and keyword survive recomposition instead of
        // being rebuilt.
        val model = rememberScreenModel(tag = "shop_my_comments") { ShopMyCommentsScreenModel() }
        val comments by model.comments.collectAsState()
        val keyword by model.keyword.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val listState = rememberLazyListState()
        // Remembering the lambda keyed on the model gives the load-more effect the same callback
        // instance on every recomposition; a new one is built only if the model instance changes.
        val handleLoadMore = remember(model) { { model.loadMore() } }
        ShopTradeLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = handleLoadMore,
        )

        // The trailing Unit makes the lambda's type () -> Unit, which is what ShopTopBar's onBack
        // expects.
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
                // Branch order matters: the spinner shows only while loading with nothing loaded
                // yet, so a reload over existing items keeps the list visible. An empty list with
                // a non-blank keyword gets the "no matching comments" text; with a blank keyword
                // it gets the "no comments yet" text.
                when {
                    isLoading && comments.isEmpty() -> ShopLoading(Modifier.weight(1f))
                    comments.isEmpty() -> ShopEmptyState(
                        text = if (keyword.isNotBlank()) "没有找到相关评价" else "还没有发表过评价",
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.messageText,
                    )
                    else -> LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Item keys come from comment ids, so ids must be unique within the list,
                        // since LazyColumn rejects duplicate keys. The "my_comment_" prefix keeps
                        // them apart from the footer's "load_more" key.
                        items(
                            comments,
                            key = { "my_comment_${it.id}" },
                        ) { comment ->
                            val onGoodsClick = remember(navigator, comment) {
                                { navigator.push(ShopGoodsDetailScreen(comment.goodsId)); Unit }
                            }
                            // Both navigation callbacks are remembered per navigator and comment,
                            // so a row keeps stable lambdas until its comment object changes. Both
                            // screens are opened by comment.goodsId.
                            val onCommentsClick = remember(navigator, comment) {
                                { navigator.push(ShopGoodsCommentsScreen(comment.goodsId)); Unit }
                            }
                            ShopMyCommentRow(
                                comment = comment,
                                onOpenGoods = onGoodsClick,
                                onOpenComments = onCommentsClick,
                            )
                        }
                        // The footer sits after the last comment. It is only reached in the
                        // non-empty branch, so isEmpty is false here.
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

/**
 * Draws one comment as a card. The top has the goods cover, title and status, followed by stars
 * with the time, then the text, images, rejection reason and anonymity note, each shown only when
 * there is data for it.
 */
@Composable
private fun ShopMyCommentRow(
    comment: ShopMyComment,
    onOpenGoods: () -> Unit,
    onOpenComments: () -> Unit
) {
    val goodsAvailable = comment.goodsAvailable

    // When goods are available, the card opens the goods' comment list and the header row has its
    // own handler that opens the goods detail. When goods are unavailable, neither handler is
    // attached, so only the image thumbnails below still react to taps.
    ShopTradeCard(modifier = if (goodsAvailable) Modifier.clickableNoRipple(onClick = onOpenComments) else Modifier) {
        val rowModifier = Modifier
            .fillMaxWidth()
            .then(
                if (goodsAvailable) Modifier.clickableNoRipple(onClick = onOpenGoods)
                else Modifier
            )
        Row(
            modifier = rowModifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(ShopColors.tagBg)
            ) {
                AsyncImage(
                    model = comment.goodsCover,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank title falls back to a generic "goods" label. The title is greyed out
                // when the goods are unavailable.
                Text(
                    text = comment.goodsTitle.ifBlank { "商品" },
                    color = if (goodsAvailable) ShopColors.titleText else ShopColors.hintText,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The note that the goods were taken down appears only for unavailable goods,
                // under the title.
                if (!goodsAvailable) {
                    Spacer(Modifier.height(2.dp))
                    Text("商品已下架，暂时无法查看", color = ShopColors.hintText, fontSize = 11.sp)
                }
            }
            Spacer(Modifier.width(8.dp))
            // Only the exact, case-sensitive status "rejected" gets the accent colour. Any other
            // status value is shown in hint colour.
            Text(
                text = comment.statusText,
                color = if (comment.status == "rejected") ShopColors.accent else ShopColors.hintText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Always draws five stars and fills those whose index is below the rating. For
            // example, rating 3 fills indexes 0, 1 and 2 and leaves 3 and 4 empty. A rating of 0
            // or less fills none, and 5 or more fills all five.
            repeat(5) { index ->
                Icon(
                    imageVector = Iconsax.Outline.Star1,
                    contentDescription = null,
                    tint = if (index < comment.rating) ShopColors.star else ShopColors.starEmpty,
                    modifier = Modifier.size(13.dp)
                )
                // The spacer follows every star, including the last, so a 2dp gap also sits before
                // the flexible spacer.
                Spacer(Modifier.width(2.dp))
            }
            // The weighted spacer takes the leftover width and pushes the formatted time to the
            // right edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = shopFormatDateTime(comment.createTime),
                color = ShopColors.hintText,
                fontSize = 11.sp
            )
        }
        // Blank text is skipped entirely, spacer included. Long text is cut to five lines with an
        // ellipsis.
        if (comment.content.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = comment.content,
                color = ShopColors.titleText,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Thumbnails wrap onto new lines via FlowRow, at 64dp each with 6dp gaps both ways.
        if (comment.images.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each tap handler passes the whole image list plus the tapped index, so the
                // preview opens at that image and can page through the rest. The handler is
                // remembered per comment and index.
                comment.images.forEachIndexed { index, url ->
                    val onClick = remember(comment, index) {
                        { MediaPreviewController.showImages(comment.images, index) }
                    }
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(ShopColors.tagBg)
                            .clickableNoRipple(onClick = onClick)
                    ) {
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }
        // The rejection box needs both the "rejected" status and a non-blank reason. A rejected
        // comment with an empty reason shows only the status text.
        if (comment.status == "rejected" && comment.rejectReason.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ShopColors.accentSoft, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp)
            ) {
                Text(
                    text = "未通过原因：${comment.rejectReason}",
                    color = ShopColors.accent,
                    fontSize = 12.sp
                )
            }
        }
        // The anonymity note appears only when isAnonymous equals 1. Any other value shows
        // nothing.
        if (comment.isAnonymous == 1) {
            Spacer(Modifier.height(6.dp))
            Text("已匿名发布", color = ShopColors.hintText, fontSize = 11.sp)
        }
    }
}
