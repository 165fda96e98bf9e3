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

/** 商品评论回复页：原评论放在顶部，回复列表独立分页加载 */
class ShopCommentRepliesScreen(
    private val commentId: Long,
    private val comment: ShopComment,
) : Screen {

    @Composable
    override fun Content() {
        // The tag includes commentId, so each comment's replies page gets its own model and reply
        // list.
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
        // Any non-zero bottom IME inset counts as the keyboard being shown, including the frames
        // of its open and close animation.
        val imeVisible = keyboardHeight > 0.dp
        val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

        // imePadding is applied only while the keyboard is up, and the input bar then uses a fixed
        // 6dp. With the keyboard down, the bar pads itself by the navigation-bar inset instead, so
        // the two insets are never added together.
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
                // The placeholder shows until the first load has finished. Once replies exist, a
                // later load keeps them on screen instead of swapping in the spinner.
                if (replies.isEmpty() && (loading || !loaded)) item(key = "loading") { PageLoading() }
                else if (replies.isEmpty()) item(key = "empty") { PageEmpty("暂无回复") }
                else {
                    // LazyColumn keys must be unique, so a reply id returned twice would throw.
                    // The prefix keeps these keys apart from the fixed item keys.
                    items(
                        replies,
                        key = { "comment_reply_${it.id}" },
                    ) { reply ->
                        ShopTradeCard { ShopCommentReplyRow(reply = reply, contentPadding = PaddingValues(vertical = 4.dp)) }
                    }
                    item(key = "load_more") { LoadMoreFooter(loadingMore, hasMore, empty = replies.isEmpty()) }
                }
            }
            ShopReplyInputBar(
                input = input,
                sending = sending,
                bottomPadding = if (imeVisible) 6.dp else navigationBottom,
                onInputChange = { model.setInput(it) },
                onSend = {
                    scope.launch {
                        // send() returns a message only when there is something to show; null
                        // means no toast.
                        model.send()?.let(AppToast::show)
                    }
                },
            )
        }
    }
}
