/*
 * Renders a merchant's review management page: a keyword search row, star-rating filter chips, an
 * optional error line, and a list of review cards ending in a footer that shows loading progress,
 * a button for the next page, or the total count. All list data, filters and submit flags live in
 * a GroupBuyMerchantReviewsScreenModel. The screen collects that model's flows and forwards user
 * input to its load, search, setRating, onKeywordChange, onAppealReasonChange and appeal methods.
 * The review picked for an appeal is held in local Compose state, which opens a dialog that hands
 * the review to the model. When the model reports an expired session, the screen clears the
 * merchant session and replaces the navigation stack with the login screen.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.model.GroupBuyMerchantReviewItem
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

/**
 * 商户评价管理：查看客户评价、按星级/关键词检索，并对不当评价发起申诉。
 */
internal class GroupBuyMerchantReviewsScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel creates the model once for this screen and reuses it across
        // recompositions, so loaded pages, the keyword and the rating filter are not reset by a
        // redraw.
        val screenModel = rememberScreenModel { GroupBuyMerchantReviewsScreenModel() }
        // Each flow is read through collectAsState, so every emission recomposes only what reads
        // that value. Note the two similar names: the model's appealing is a submit-in-progress
        // flag, while appealing_ below is the review chosen for the dialog.
        val reviews by screenModel.reviews.collectAsState()
        val total by screenModel.total.collectAsState()
        val loading by screenModel.loading.collectAsState()
        val loadingMore by screenModel.loadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val rating by screenModel.rating.collectAsState()
        val keyword by screenModel.keyword.collectAsState()
        val appealing by screenModel.appealing.collectAsState()
        val appealReason by screenModel.appealReason.collectAsState()
        val notice by screenModel.notice.collectAsState()
        val error by screenModel.error.collectAsState()
        val expired by screenModel.expired.collectAsState()

        // 当前正在申诉的评价；非空时展示申诉弹窗。
        var appealing_ by remember { mutableStateOf<GroupBuyMerchantReviewItem?>(null) }

        // Keyed on expired, so the effect reruns only when the flag changes. The session is
        // cleared before replaceAll, so it is already empty by the time the login screen is
        // placed.
        LaunchedEffect(expired) {
            if (expired) {
                GroupBuyMerchantSession.clear()
                AppNavigator.replaceAll(GroupBuyMerchantLoginScreen())
            }
        }
        // A blank notice returns early. consumeNotice runs after the toast so the model can reset
        // the value; because the effect is keyed on the text, the same message only shows again if
        // the value changes in between.
        LaunchedEffect(notice) {
            val msg = notice.ifBlank { null } ?: return@LaunchedEffect
            AppToast.info(msg)
            screenModel.consumeNotice()
        }

        // 胶囊菜单：刷新。
        MiniProgramMenuActions(
            MiniProgramMenuAction(
                label = "刷新",
                onClick = { screenModel.load(reset = true) },
            ),
        )

        // The top bar, search row and chips take their natural height, and whichever of loading,
        // empty view or list is shown below uses weight(1f) to fill the remaining space.
        Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = "评价管理", onBack = { AppNavigator.pop() })

            // 搜索栏：评价内容关键字 + 搜索按钮。
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(GroupBuyColors.cardBg)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each keystroke only updates the keyword in the model; a query runs when the
                // search button is tapped.
                MerchantField(
                    value = keyword,
                    onValueChange = screenModel::onKeywordChange,
                    placeholder = "评价内容关键字",
                    keyboardType = KeyboardType.Text,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(10.dp))
                Box(
                    Modifier
                        .height(44.dp)
                        .width(64.dp)
                        .background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp))
                        .groupBuyClickable { screenModel.search() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("搜索", fontSize = 13.sp, color = GroupBuyColors.accent)
                }
            }

            // 星级筛选 chip（全部星级 / 5-1 星）。
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(GroupBuyColors.cardBg)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // REVIEW_RATING_ALL is compared like any other rating, so exactly one chip is
                // highlighted when rating is 0 or 1..5. The loop then adds chips for 5 down to 1,
                // six chips in all.
                RatingChip(text = "全部星级", selected = rating == REVIEW_RATING_ALL) {
                    screenModel.setRating(REVIEW_RATING_ALL)
                }
                for (r in 5 downTo 1) {
                    RatingChip(text = "$r 星", selected = rating == r) {
                        screenModel.setRating(r)
                    }
                }
            }

            when {
                // The error line sits above the content whenever error is non-blank, so with an
                // empty list the same text can appear here and in the empty view.
                error.isNotBlank() ->
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { MerchantErrorLine(error) }
            }

            // The full-page spinner appears only on a load with nothing to show yet. With loading
            // true and 20 reviews already present, the old list stays visible instead. An empty
            // list that is not loading shows the empty view, whose retry reloads from the first
            // page.
            if (loading && reviews.isEmpty()) {
                GroupBuyLoading(Modifier.weight(1f))
            } else if (reviews.isEmpty()) {
                Box(Modifier.weight(1f)) {
                    GroupBuyEmptyView(
                        message = if (error.isNotBlank()) error else "暂无评价",
                        actionText = "重试",
                        onAction = { screenModel.load(reset = true) },
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys are review ids, so ids must be unique within the list; Compose's
                    // LazyColumn throws on a duplicate key, so a review repeated by a later page is
                    // shown once. Stable keys also keep each card's state tied to its review when
                    // pages are appended.
                    items(reviews.distinctBy { it.id }, key = { it.id }) { review ->
                        ReviewCard(
                            item = review,
                            canAppeal = screenModel.canAppeal() && !review.hasAppeal,
                            onAppeal = { appealing_ = review },
                        )
                    }
                    // The footer checks loadingMore before hasMore, so the button is hidden while
                    // a page is fetched. Only when neither holds does it show the total, e.g.
                    // hasMore false and total 37 gives "共 37 条". Further pages load only on a tap,
                    // not on scrolling to the end.
                    item {
                        // 底部状态：加载中 / 加载更多 / 总条数。
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            when {
                                loadingMore -> Text(
                                    "加载中…", fontSize = 12.sp, color = GroupBuyColors.hintText,
                                )
                                hasMore -> Text(
                                    "加载更多",
                                    fontSize = 13.sp,
                                    color = GroupBuyColors.accent,
                                    modifier = Modifier
                                        .background(GroupBuyColors.cardBg, RoundedCornerShape(16.dp))
                                        .groupBuyClickable { screenModel.load(reset = false) }
                                        .padding(horizontal = 20.dp, vertical = 8.dp),
                                )
                                else -> Text(
                                    "共 $total 条", fontSize = 11.sp, color = GroupBuyColors.hintText,
                                )
                            }
                        }
                    }
                }
            }
        }

        // 申诉弹窗：点击评价后弹出，输入理由提交申诉。
        // 收集到 val 再做 smart-cast，避免 GroupBuyMerchantReviewItem? 直接跨 lambda 捕获。
        appealing_?.let { current ->
            AlertDialog(
                onDismissRequest = { appealing_ = null },
                title = { Text("申诉评价") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "请说明申诉理由（2-255 字），平台会审核该评价。",
                            fontSize = 13.sp,
                            lineHeight = 20.sp,
                        )
                        // The reason is stored in the model through onAppealReasonChange, and
                        // appeal is passed only the review, so the text reaches the submission
                        // through the model's state.
                        MerchantField(
                            value = appealReason,
                            onValueChange = screenModel::onAppealReasonChange,
                            placeholder = "如：评价内容与订单无关 / 恶意差评",
                            keyboardType = KeyboardType.Text,
                        )
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            screenModel.appeal(current)
                            appealing_ = null
                        },
                        enabled = !appealing,
                    ) {
                        // The label and enabled flag follow the model's in-progress flag. Because
                        // the confirm click also sets appealing_ to null, the dialog normally
                        // closes right after submitting.
                        Text(
                            if (appealing) "提交中…" else "提交申诉",
                            color = GroupBuyColors.accent,
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { appealing_ = null }) { Text("取消") }
                },
            )
        }
    }
}

/**
 * Rating value used as "no star filter"; star chips use 1 to 5, so 0 cannot collide with a real
 * rating.
 */
private const val REVIEW_RATING_ALL = 0

/**
 * A chip's colors depend only on selected: accent on soft accent when chosen, muted text on the
 * tag background otherwise. maxLines = 1 keeps each label on one line inside the horizontally
 * scrolling row.
 */
@Composable
private fun RatingChip(text: String, selected: Boolean, onClick: () -> Unit) = Box(
    Modifier.background(
        if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
        RoundedCornerShape(15.dp),
    ).groupBuyClickable(onClick).padding(horizontal = 14.dp, vertical = 7.dp),
    contentAlignment = Alignment.Center,
) { Text(text, color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText, fontSize = 12.sp, maxLines = 1) }

/**
 * Draws one review as a card. Whether the appeal button shows is decided by the caller, and a tap
 * on that button only invokes onAppeal.
 */
@Composable
internal fun ReviewCard(
    item: GroupBuyMerchantReviewItem,
    canAppeal: Boolean,
    onAppeal: () -> Unit,
) = Column(
    Modifier.fillMaxWidth().background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp)).padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Anonymous reviews always show the anonymous label, even when a nickname exists;
        // otherwise a blank nickname falls back to a generic user label.
        Text(
            if (item.isAnonymous) "匿名用户" else item.userNickname.ifBlank { "用户" },
            Modifier.weight(1f), color = GroupBuyColors.subText, fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        // Both counts are clamped, so the string is always five characters: rating 3 gives three
        // filled and two empty stars, 7 gives five filled, and -2 gives five empty since 5 - (-2)
        // = 7 clamps to 5.
        Text(
            "★".repeat(item.rating.coerceIn(0, 5)) + "☆".repeat((5 - item.rating).coerceIn(0, 5)),
            color = GroupBuyColors.star, fontSize = 11.sp,
        )
    }
    if (item.content.isNotBlank()) {
        Text(item.content, color = GroupBuyColors.titleText, fontSize = 14.sp, lineHeight = 20.sp)
    }
    if (item.media.isNotEmpty()) {
        // Only the number of media items is shown, not the media itself.
        Text("图片 ${item.media.size} 张", color = GroupBuyColors.hintText, fontSize = 11.sp)
    }
    if (item.dealTitle.isNotBlank()) {
        Text("商品：${item.dealTitle}", color = GroupBuyColors.hintText, fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(gbMerchantTimeText(item.createTime), Modifier.weight(1f),
            color = GroupBuyColors.hintText, fontSize = 11.sp)
        // Only status 0 shows the hidden pill; every other status shows nothing here.
        if (item.status == 0) GbMerchantStatusPill("已隐藏", GroupBuyColors.subText)
    }
    // A reply is shown only when it exists and its content is not blank.
    item.reply?.let { reply ->
        if (reply.content.isNotBlank()) {
            Text("商家回复：${reply.content}", color = GroupBuyColors.subText, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
    if (item.hasAppeal) {
        val code = item.appealStatusCode
        // The label falls back in order: the appeal object's statusText, then appealStatusText on
        // the item, then gbMerchantAppealStatusText(code), and finally the generic "已申诉". A blank
        // value at any step counts as missing.
        val label = item.appeal?.statusText?.ifBlank { null }
            ?: item.appealStatusText.ifBlank { null }
            ?: gbMerchantAppealStatusText(code).ifBlank { "已申诉" }
        // The pill color depends only on the code: 20 is green, 30 uses the accent color, and any
        // other code uses the star color.
        GbMerchantStatusPill(label, when (code) {
            20 -> Color(0xFF16A34A)
            30 -> GroupBuyColors.accent
            else -> GroupBuyColors.star
        })
    }
    // The button takes the full card width and calls onAppeal, which the list uses to open the
    // appeal dialog for this review.
    if (canAppeal) {
        Box(
            Modifier.fillMaxWidth().height(36.dp)
                .background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp))
                .groupBuyClickable(onAppeal),
            contentAlignment = Alignment.Center,
        ) { Text("申诉", color = GroupBuyColors.accent, fontSize = 12.sp) }
    }
}
