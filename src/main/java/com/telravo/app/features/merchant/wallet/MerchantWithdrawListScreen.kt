/*
 * Shows the merchant's withdrawal records as a paged list that a status tab bar filters. The
 * screen collects state flows from MerchantWithdrawListScreenModel. The tab bar calls setStatus
 * and the scroll effect calls loadMore, and the screen picks a spinner, an empty message or the
 * list from that state. Each record is drawn by WithdrawCard, which adds optional lines only when
 * the matching fields hold data, and withdrawStatusColor colours the status. When the model flags
 * an expired session, the screen shows a toast and replaces itself with the merchant auth screen.
 */
package com.telravo.app.features.merchant.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.merchant.MERCHANT_WITHDRAW_TABS
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.merchant.components.MerchantTabBar
import com.telravo.app.features.merchant.components.MerchantTabItem
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.MerchantWithdraw
import com.telravo.app.features.merchant.merchantWithdrawAccountTypeText
import com.telravo.app.features.merchant.merchantWithdrawStatusText
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeCopyLine
import com.telravo.app.features.shop.ShopTradeInfoLine
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.shopYuan
import com.telravo.app.features.shop.ShopLoadingMore

class MerchantWithdrawListScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions, so the loaded
        // pages and the selected status survive them.
        val model = rememberScreenModel { MerchantWithdrawListScreenModel() }
        val status by model.status.collectAsState()
        val list by model.list.collectAsState()
        val total by model.total.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()
        // The same list state goes to both the LazyColumn and ShopTradeLoadMoreEffect, so the
        // effect reads the scroll position of the list that is actually shown.
        val listState = rememberLazyListState()

        // Keyed on sessionExpired, the effect reruns only when the flag changes and returns early
        // while it is false. Replace, not push, keeps this screen off the back stack, so back does
        // not return to an expired list.
        LaunchedEffect(sessionExpired) {
            if (!sessionExpired) return@LaunchedEffect
            AppToast.show("商家端登录已过期，请重新验证")
            AppNavigator.replace(MerchantAuthScreen())
        }

        // The effect gets hasMore and isLoadingMore along with the list state, and it decides
        // inside itself when to call loadMore.
        ShopTradeLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = model::loadMore,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg),
        ) {
            ShopTopBar(title = "提现记录", onBack = AppNavigator::pop)
            MerchantTabBar(
                tabs = MERCHANT_WITHDRAW_TABS.map { MerchantTabItem(it.key, it.label) },
                current = status,
                onSelect = model::setStatus,
            )
            // Branch order matters. The spinner shows only while loading with no items, so a
            // reload over existing items keeps them visible. The empty message needs loaded, so an
            // empty list before the first load falls through to an empty LazyColumn.
            when {
                isLoading && list.isEmpty() -> ShopLoading()

                // A blank status selects the general "no records" text, and any other status
                // selects the per-status text.
                loaded && list.isEmpty() -> ShopEmptyState(
                    if (status.isBlank()) "还没有提现记录" else "这个状态下没有提现单",
                )

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying by id keeps each card's identity stable as pages append. LazyColumn
                    // requires keys to be unique, so a repeated id across pages would fail.
                    items(list, key = { it.id }) { withdraw ->
                        WithdrawCard(withdraw)
                    }
                    when {
                        isLoadingMore -> item { ShopLoadingMore() }
                        // isLoadingMore is checked first, so the spinner wins over the footer. The
                        // total footer needs paging finished and more than one item, so a list
                        // with exactly one record ends without it.
                        !hasMore && list.size > 1 -> item { ListFooter("共 $total 条") }
                    }
                }
            }
        }
    }
}

/**
 * Builds one record's card: a header row with the coloured status and the amount, followed by
 * labelled lines, several of which appear only when their field is set.
 */
@Composable
private fun WithdrawCard(withdraw: MerchantWithdraw) {
    ShopTradeCard {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = merchantWithdrawStatusText(withdraw.status),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                color = withdrawStatusColor(withdraw.status),
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "¥${shopYuan(withdraw.amountCents)}",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = ShopColors.titleText,
            )
        }
        ShopTradeCopyLine(label = "单号", value = withdraw.withdrawNo, toast = "提现单号已复制")
        ShopTradeInfoLine(
            label = "收款账户",
            value = buildString {
                // The account text joins the parts with " · ", and the bank name is left out when
                // blank. For example, a type text A, a blank bank name, name N and number 1 give
                // "A · N · 1".
                append(merchantWithdrawAccountTypeText(withdraw.accountType))
                if (withdraw.bankName.isNotBlank()) append(" · ${withdraw.bankName}")
                append(" · ${withdraw.accountName}")
                append(" · ${withdraw.accountNo}")
            },
        )
        // The fee and the net amount appear together and only for a positive fee, so a zero-fee
        // withdrawal shows just the requested amount.
        if (withdraw.feeCents > 0) {
            ShopTradeInfoLine(label = "手续费", value = "¥${shopYuan(withdraw.feeCents)}")
            ShopTradeInfoLine(label = "实际到账", value = "¥${shopYuan(withdraw.actualCents)}")
        }
        ShopTradeInfoLine(label = "申请时间", value = shopFormatDateTime(withdraw.createTime))
        // auditedAt and paidAt are nullable, and the null-or-blank check also smart-casts them to
        // non-null for shopFormatDateTime.
        if (!withdraw.auditedAt.isNullOrBlank()) {
            ShopTradeInfoLine(label = "审核时间", value = shopFormatDateTime(withdraw.auditedAt))
        }
        if (!withdraw.paidAt.isNullOrBlank()) {
            ShopTradeInfoLine(label = "打款时间", value = shopFormatDateTime(withdraw.paidAt))
        }
        // The reason shows only when the status matches, so a reason on a record in another status
        // stays hidden.
        if (withdraw.status == "rejected" && withdraw.rejectReason.isNotBlank()) {
            ShopTradeInfoLine(
                label = "驳回原因",
                value = withdraw.rejectReason,
                valueColor = ShopColors.accent,
            )
        }
        if (withdraw.status == "failed" && withdraw.failReason.isNotBlank()) {
            ShopTradeInfoLine(
                label = "打款失败",
                value = withdraw.failReason,
                valueColor = ShopColors.accent,
            )
        }
        if (withdraw.transferNo.isNotBlank()) {
            ShopTradeCopyLine(
                label = "银行流水号",
                value = withdraw.transferNo,
                toast = "流水号已复制",
            )
        }
    }
}

/**
 * Maps status codes to colours: "pending" and "approved" use accent, "rejected" and "failed" use
 * star, and any other code falls back to subText.
 */
private fun withdrawStatusColor(status: String): Color = when (status) {
    "pending", "approved" -> ShopColors.accent
    "rejected", "failed" -> ShopColors.star
    else -> ShopColors.subText
}

/**
 * Internal visibility lets other screens in the module reuse this centred footer text.
 */
@Composable
internal fun ListFooter(text: String) {
    Text(
        text = text,
        fontSize = 12.sp,
        color = ShopColors.hintText,
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        textAlign = TextAlign.Center,
    )
}
