/*
 * Shows a merchant's revoke applications as a filterable, paged list, driven entirely by state
 * flows from GroupBuyMerchantRevokeAppliesScreenModel. The screen only reads that state and sends
 * intents back: tab clicks call setFilter, and the menu, retry and footer call load with or
 * without reset. The body picks one of three views: a full-page spinner, an empty view, or the
 * list with a paging footer. When the expired flag turns true, the user is sent to the login
 * screen, replacing this one.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.telravo.app.api.model.GroupBuyMerchantVerifyRevokeApply

class GroupBuyMerchantRevokeAppliesScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model instance for this screen across recompositions, so
        // loaded pages and the chosen filter survive redraws.
        val model = rememberScreenModel { GroupBuyMerchantRevokeAppliesScreenModel() }
        val applies by model.applies.collectAsState()
        val total by model.total.collectAsState()
        val loading by model.loading.collectAsState()
        val loadingMore by model.loadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val filter by model.filter.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()
        // An expired merchant session sends the user back to the login screen.
        LaunchedEffect(expired) {
            if (expired) {
                AppNavigator.replace(GroupBuyMerchantLoginScreen())
            }
        }
        // reset = true reloads from the first page rather than appending another page.
        MiniProgramMenuActions(MiniProgramMenuAction("刷新", { model.load(reset = true) }))
        Column(
            modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg),
        ) {
            GroupBuyTopBar(title = "撤销申请", onBack = { AppNavigator.pop() })
            Row(
                modifier = Modifier.fillMaxWidth().background(GroupBuyColors.cardBg).horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Highlighting depends on equality with the model's filter value, so exactly one
                // tab lights up when filter is -1, 10, 20 or 30, and none does for any other
                // value.
                RevokeApplyTab("全部", filter == REVOKE_FILTER_ALL) { model.setFilter(REVOKE_FILTER_ALL) }
                RevokeApplyTab("待审核", filter == 10) { model.setFilter(10) }
                RevokeApplyTab("已通过", filter == 20) { model.setFilter(20) }
                RevokeApplyTab("已驳回", filter == 30) { model.setFilter(30) }
            }
            // This line shows the error above whatever body follows, including a list that still
            // holds items.
            if (error.isNotBlank()) Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { MerchantErrorLine(error) }
            when {
                // The spinner replaces the page only while nothing is on screen yet; a reload that
                // starts with items already loaded keeps the old list visible.
                loading && applies.isEmpty() -> GroupBuyLoading(Modifier.weight(1f))
                applies.isEmpty() -> Box(Modifier.weight(1f)) {
                    // When the list is empty, a non-blank error doubles as the empty message;
                    // otherwise the default text is shown, and the retry action reloads from the
                    // first page.
                    GroupBuyEmptyView(message = error.ifBlank { "暂无撤销申请" }, actionText = "重试", onAction = { model.load(reset = true) })
                }
                else -> LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // LazyColumn needs unique keys, so rows are deduplicated by the same key they
                    // are keyed by: the id, or verifyNo followed by createTime when the id is
                    // blank. For example, id "", verifyNo "V1" and createTime "t" give "V1t".
                    // distinctBy keeps only the first row for each key.
                    items(applies.distinctBy { it.id.ifBlank { it.verifyNo + it.createTime } }, key = { it.id.ifBlank { it.verifyNo + it.createTime } }) { apply ->
                        RevokeApplyCard(apply)
                    }
                    // The footer is checked in order: an in-flight page load wins, then a
                    // load-more button while hasMore is true, and otherwise the total count.
                    item {
                        Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
                            when {
                                loadingMore -> Text("加载中…", fontSize = 12.sp, color = GroupBuyColors.hintText)
                                // reset = false asks the model for the next page to append.
                                hasMore -> Text("加载更多", modifier = Modifier.background(GroupBuyColors.cardBg, RoundedCornerShape(16.dp)).groupBuyClickable { model.load(reset = false) }.padding(horizontal = 20.dp, vertical = 8.dp), color = GroupBuyColors.accent, fontSize = 13.sp)
                                else -> Text("共 $total 条", color = GroupBuyColors.hintText, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * This value is the all-statuses filter, chosen to lie outside the status codes 10, 20 and 30 that
 * the other tabs send.
 */
private const val REVOKE_FILTER_ALL = -1

/**
 * A pill-shaped tab whose background and text colour switch on selected; it keeps no state of its
 * own.
 */
@Composable
private fun RevokeApplyTab(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .background(if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg, RoundedCornerShape(15.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText, fontSize = 12.sp, maxLines = 1)
    }
}

/**
 * Renders one application card: a title and status pill, then info rows, with the audit rows added
 * only once they have content.
 */
@Composable
private fun RevokeApplyCard(apply: GroupBuyMerchantVerifyRevokeApply) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title is the first non-blank of voucherCode, verifyNo and verifyId.
            Text(
                apply.voucherCode.ifBlank { apply.verifyNo.ifBlank { apply.verifyId } },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Server-supplied statusText wins; when it is blank, the label is derived from the
            // numeric status. The colour always follows the numeric status, with any code other
            // than 20 or 30 falling back to the star colour.
            GbMerchantStatusPill(
                apply.statusText.ifBlank { gbMerchantRevokeApplyStatusText(apply.status) },
                when (apply.status) {
                    20 -> Color(0xFF16A34A)
                    30 -> GroupBuyColors.accent
                    else -> GroupBuyColors.star
                },
            )
        }
        GbMerchantInfoRow("核销单号", apply.verifyNo)
        GbMerchantInfoRow("申请原因", apply.reason)
        GbMerchantInfoRow("申请时间", gbMerchantTimeText(apply.createTime))
        // auditRemark and auditTime are nullable, so their rows appear only when the value is
        // neither null nor blank.
        if (!apply.auditRemark.isNullOrBlank()) {
            GbMerchantInfoRow("审核意见", apply.auditRemark)
        }
        if (!apply.auditTime.isNullOrBlank()) {
            GbMerchantInfoRow("审核时间", gbMerchantTimeText(apply.auditTime))
        }
    }
}
