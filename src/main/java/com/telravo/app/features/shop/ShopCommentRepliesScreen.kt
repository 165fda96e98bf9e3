/*
 * Shows one shop comment at the top, with its replies in a paged list below and a reply input bar
 * pinned under the list. Content gets a screen model tied to the comment id and collects its state
 * flows. It passes the list state, hasMore and loadingMore to ShopTradeLoadMoreEffect, which is
 * given model.loadMore as its callback. Typed text goes to model.setInput. Sending launches
 * model.send on the composition's coroutine scope and shows any returned message as a toast. The
 * whole column rises with the keyboard while it is visible; otherwise the bar pads itself above
 * the navigation bar.
 */
package com.telravo.app.features.shop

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
import com.telravo.app.api.model.ShopComment
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.profile.userposts.LoadMoreFooter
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.shop.components.clickableNoRipple

/** 商品评论回复页：原评论放在顶部，回复列表独立分页加载 */
class ShopCommentRepliesScreen(
    private val commentId: Long,
    private val comment: ShopComment,
) : Screen {

    @Composable
    override fun Content() {
        // The tag includes commentId, so each comment's replies screen asks for its own model
        // instead of sharing one tag across comments.
        val model = rememberScreenModel(tag = "comment_replies:$commentId") { ShopCommentRepliesScreenModel(commentId) }
        val replies by model.replies.collectAsState()
        val loading by model.isLoading.collectAsState()
        val loadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val input by model.input.collectAsState()
        val sending by model.sending.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val listState = rememberLazyListState()
        ShopTradeLoadMoreEffect(listState, hasMore, loadingMore) { model.loadMore() }

        // 评论二级页的底部追发入口跟随输入法抬起，键盘收起后回到底部导航栏上方固定间距。
        val keyboardHeight = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
        // The IME bottom inset is zero while the keyboard is hidden, so any positive height counts
        // as visible.
        val imeVisible = keyboardHeight > 0.dp
        val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

        // imePadding is applied only while the keyboard is up and lifts the whole column, input
        // bar included. When the keyboard is hidden, the bar pads for the navigation bar itself
        // instead, so the two insets are never added together.
        Column(modifier = Modifier.fillMaxSize().background(ShopColors.pageBg).then(if (imeVisible) Modifier.imePadding() else Modifier)) {
            ShopTopBar(title = "\u56de\u590d", onBack = { navigator.pop() })
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 回复页顶部固定展示被回复的评论主体，内部仍复用内容流卡片中的评论渲染。
                item(key = "origin_comment") {
                    ShopTradeCard {
                        ShopCommentItem(comment = comment, contentPadding = PaddingValues(vertical = 4.dp))
                    }
                }
                // The spinner shows while no replies are present and either a load is running or
                // the first load has not finished. The empty state appears only once loaded is
                // true and the list is still empty. Replies already fetched stay on screen during
                // later loads.
                if (replies.isEmpty() && (loading || !loaded)) item(key = "loading") { ShopTradeLoadingState() }
                else if (replies.isEmpty()) item(key = "empty") { ShopTradeEmptyState("暂无回复") }
                else {
                    // The comment_reply_ prefix keeps reply keys apart from the fixed
                    // origin_comment, loading, empty and load_more keys. Reply ids must be unique
                    // within the list, because LazyColumn requires distinct keys.
                    items(
                        replies,
                        key = { "comment_reply_${it.id}" },
                    ) { reply ->
                        ShopTradeCard { ShopCommentReplyRow(reply = reply, contentPadding = PaddingValues(vertical = 4.dp)) }
                    }
                    // The footer is appended after the replies and reflects the paging flags,
                    // showing progress while loadingMore is true or an end marker once hasMore is
                    // false.
                    item(key = "load_more") { LoadMoreFooter(loadingMore, hasMore, isEmpty = replies.isEmpty()) }
                }
            }
            ShopReplyInputBar(
                value = input,
                sending = sending,
                bottomPadding = if (imeVisible) 6.dp else navigationBottom,
                onValueChange = { model.setInput(it) },
                onSend = {
                    scope.launch {
                        // send suspends until it finishes. A non-null result is shown as a toast,
                        // and null shows nothing.
                        model.send()?.let(AppToast::show)
                    }
                },
            )
        }
    }
}

/**
 * A stateless input bar: the text and sending flag come from the caller, and edits and send taps
 * are reported back only through the two callbacks.
 */
@Composable
private fun ShopReplyInputBar(
  value: String,
  sending: Boolean,
  bottomPadding: Dp,
  onValueChange: (String) -> Unit,
  onSend: () -> Unit,
) {
  // Whitespace-only text cannot be sent, so "  " gives false, and neither can any text while a
  // send is in progress.
  val canSend = value.isNotBlank() && !sending
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(ShopColors.cardBg)
      .padding(bottom = bottomPadding),
  ) {
    // A hairline divider separates the bar from the list above it.
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 10.dp, vertical = 8.dp),
      verticalAlignment = Alignment.Bottom,
    ) {
      // The field grows with its text from 36 to 110 dp. Past five lines, the text field's
      // maxLines keeps the height bounded.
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
          singleLine = false,
          maxLines = 5,
          textStyle = TextStyle(
            color = ShopColors.titleText,
            fontSize = 13.sp,
          ),
          cursorBrush = SolidColor(ShopColors.accent),
          decorationBox = { inner ->
            if (value.isEmpty()) {
              // The placeholder is drawn only while the value is empty, in the same box and before
              // the real text field.
              Text(
                text = "说点什么…",
                color = ShopColors.hintText,
                fontSize = 13.sp,
              )
            }
            inner()
          },
        )
      }
      Spacer(Modifier.width(8.dp))
      // The lambda checks canSend again, so a tap on the greyed button does nothing. It is
      // remembered per canSend and onSend pair and is rebuilt only when either one changes.
      val onClick = remember(canSend, onSend) { { if (canSend) onSend() } }
      Box(
        modifier = Modifier
          .height(36.dp)
          .width(64.dp)
          .background(
            if (canSend) ShopColors.accent else ShopColors.starEmpty,
            RoundedCornerShape(18.dp),
          )
          .clickableNoRipple(onClick = onClick),
        contentAlignment = Alignment.Center,
      ) {
        // The label switches to the in-progress text while sending is true. Together with canSend,
        // this blocks repeat taps.
        Text(
          text = if (sending) "发送中" else "发送",
          color = ShopColors.cardBg,
          fontSize = 13.sp,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
    // Character counter, shown only when the input nears the limit
    if (value.length >= 450) {
      // The counter appears from 450 characters on, so a 463-character value shows "463/500". The
      // 500 is only displayed; this function sets no length limit on the field.
      Text(
        text = "${value.length}/500",
        modifier = Modifier
          .fillMaxWidth()
          .padding(start = 14.dp, end = 14.dp, top = 0.dp, bottom = 4.dp),
        color = ShopColors.hintText,
        fontSize = 10.sp,
      )
    }
  }
}
