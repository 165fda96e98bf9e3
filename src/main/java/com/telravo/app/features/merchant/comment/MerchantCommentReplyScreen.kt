/*
 * Shows one buyer comment as a header card, followed by a paged list of the merchant's replies to
 * it and an input bar for sending a new reply. The list, paging and input values all come from
 * StateFlows on MerchantCommentReplyScreenModel, and user actions go back to the model through
 * loadMore, setInput and send. Scrolling drives paging through ShopTradeLoadMoreEffect. Tapping
 * send launches the model's send in this composition's coroutine scope and shows any returned
 * error as a toast. The header card is built directly from the passed MerchantComment through
 * toHeaderComment and never comes from the model.
 */
package com.telravo.app.features.merchant.comment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.model.MerchantComment
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.profile.userposts.LoadMoreFooter
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeEmptyState
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.ShopTradeLoadingState
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopCommentItem
import com.telravo.app.features.shop.components.ShopCommentReplyRow
import com.telravo.app.features.shop.components.ShopTopBar
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.ShopComment
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.shop.components.clickableNoRipple

/** 商家回复消息页：入参为评论 id 与完整 [MerchantComment]；
 *  回复列表由 [MerchantCommentReplyScreenModel] 分页拉取。 */
class MerchantCommentReplyScreen(
    private val commentId: Long,
    private val comment: MerchantComment,
) : Screen {

    @Composable
    override fun Content() {
        // The tag includes commentId, so each comment gets its own model instance and never shares
        // replies or draft input with another comment's screen.
        val model = rememberScreenModel(tag = "merchant_comment_reply:$commentId") {
            MerchantCommentReplyScreenModel(commentId)
        }
        // Each collectAsState turns a model flow into Compose state, so any emission recomposes
        // this content with the new value.
        val replies by model.replies.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val input by model.input.collectAsState()
        val sending by model.sending.collectAsState()
        val nav = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val listState = rememberLazyListState()
        // The effect gets hasMore and isLoadingMore along with the list state. The lambda itself
        // only forwards to the model's loadMore.
        ShopTradeLoadMoreEffect(listState, hasMore, isLoadingMore) {
            model.loadMore()
        }

        // The keyboard counts as visible whenever its bottom inset is above zero. This one flag
        // drives both the column's imePadding and the input bar's bottom padding.
        val imeVisible = WindowInsets.ime.asPaddingValues().calculateBottomPadding() > 0.dp
        val navBarPaddingBottom =
            WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

        // imePadding is applied only while the keyboard is up, so the column shrinks to sit above
        // the keyboard and the input bar is not covered.
        Column(
            Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg)
                .then(if (imeVisible) Modifier.imePadding() else Modifier),
        ) {
            // Back simply pops this screen off the Voyager navigator.
            ShopTopBar(title = "回复", onBack = { nav.pop() })

            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 顶部 — 原始评论卡
                item(key = "origin_comment") {
                    ShopTradeCard {
                        ShopCommentItem(
                            comment = comment.toHeaderComment(),
                            contentPadding = PaddingValues(vertical = 4.dp),
                        )
                    }
                }

                when {
                    // Shows the spinner while the list is empty and either a request is running or
                    // the first load has not finished. At first composition, loaded is false and
                    // replies is empty, so the spinner shows even before isLoading turns true, and
                    // the empty state does not flash briefly.
                    replies.isEmpty() && (isLoading || !loaded) -> {
                        item(key = "loading") { ShopTradeLoadingState() }
                    }
                    // Reached only after a load has finished and no request is running, with zero
                    // replies.
                    replies.isEmpty() -> {
                        item(key = "empty") { ShopTradeEmptyState() }
                    }
                    else -> {
                        // Keys are built from reply ids so item identity stays stable as pages
                        // append. LazyColumn requires unique keys, so two replies with the same id
                        // would make it throw.
                        items(replies, key = { "comment_reply_${it.id}" }) { reply ->
                            ShopTradeCard {
                                ShopCommentReplyRow(
                                    reply,
                                    contentPadding = PaddingValues(vertical = 4.dp),
                                )
                            }
                        }
                        item(key = "load_more") {
                            LoadMoreFooter(
                                isLoadingMore = isLoadingMore,
                                hasMore = hasMore,
                                isEmpty = replies.isEmpty(),
                            )
                        }
                    }
                }
            }

            MerchantReplyInputBar(
                value = input,
                sending = sending,
                bottomPadding = if (imeVisible) 6.dp else navBarPaddingBottom,
                onValueChange = { model.setInput(it) },
                onSend = {
                    scope.launch {
                        // A null result means the send succeeded. Because the scope comes from
                        // rememberCoroutineScope, the call is cancelled if this content leaves
                        // composition mid-send.
                        val err = model.send()
                        if (err != null) AppToast.show(err)
                    }
                },
            )
        }
    }
}

/**
 * Maps the merchant comment onto the ShopComment shape that ShopCommentItem renders. The nickname
 * is never the buyer's own: isAnonymous == 1 gives the anonymous-buyer label, and any other value
 * gives the plain buyer label.
 */
internal fun MerchantComment.toHeaderComment(): ShopComment {
    return ShopComment(
        id = id,
        rating = rating,
        content = content,
        images = images,
        isAnonymous = isAnonymous,
        nickname = if (isAnonymous == 1) "匿名买家" else "买家",
        createTime = createTime,
    )
}

@Composable
private fun MerchantReplyInputBar(
    value: String,
    sending: Boolean,
    bottomPadding: Dp,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    // Blank text such as "   " gives false, and so does "ok" while a send is in flight. The button
    // colour and the click guard both read this value, so tapping a greyed-out button does
    // nothing.
    val canSend = value.isNotBlank() && !sending
    Column(
        modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg).padding(bottom = bottomPadding),
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.Bottom) {
            // The field's background grows from 36dp up to 110dp as lines are added. Together with
            // maxLines = 5, this caps how tall the bar can get.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 36.dp, max = 110.dp)
                    .background(ShopColors.tagBg, RoundedCornerShape(18.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                    textStyle = TextStyle(color = ShopColors.titleText, fontSize = 13.sp),
                    maxLines = 5,
                    cursorBrush = SolidColor(ShopColors.accent),
                    decorationBox = { inner ->
                        if (value.isEmpty()) Text(text = "说点什么…", color = ShopColors.hintText, fontSize = 13.sp)
                        inner()
                    },
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .height(36.dp)
                    .width(64.dp)
                    .background(if (canSend) ShopColors.accent else ShopColors.starEmpty, RoundedCornerShape(18.dp))
                    .clickableNoRipple(onClick = { if (canSend) onSend() }),
                contentAlignment = Alignment.Center,
            ) {
                // The label switches to the in-progress text while sending, so repeat taps are
                // ignored through canSend and the user can see why.
                Text(
                    text = if (sending) "发送中" else "发送",
                    color = ShopColors.cardBg,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Character counter, shown once the reply nears 500 characters
        if (value.length >= 450) {
            // The counter only displays the length; a 480-character draft shows "480/500". Nothing
            // in this bar limits how much can be typed.
            Text(
                text = "${value.length}/500",
                modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 4.dp),
                color = ShopColors.hintText,
                fontSize = 10.sp,
            )
        }
    }
}
