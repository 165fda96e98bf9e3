/*
 * Draws the provider's order list from the state flows of GroupBuyProviderOrdersScreenModel and
 * sends user input back to it: order-number typing, status tabs built from ORDER_FILTERS, retry
 * and load more. Every flow is collected as Compose state, so each change recomposes the screen.
 * An effect on expired replaces this screen with the login screen. The body shows the full loading
 * indicator only while the list is empty. Otherwise it shows a scrolling column with the error and
 * retry, the empty hint, the rows, the total and the paging button.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

/**
 * 供应商团队订单筛选项（UI 标签 → 传给 API 的状态码）。
 */
val ORDER_FILTERS = listOf(
    "全部" to null,
    "待使用" to 20,
    "已完成" to 30,
    "退款" to 50,
)

/**
 * Takes no arguments; all of its state lives in the screen model.
 */
class GroupBuyProviderOrdersScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps the same model across recompositions, so the model's init-time
        // first load is not repeated on every redraw.
        val model = rememberScreenModel { GroupBuyProviderOrdersScreenModel() }
        val loading by model.loading.collectAsState()
        val list by model.list.collectAsState()
        val total by model.total.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val status by model.status.collectAsState()
        val orderNo by model.orderNo.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()

        // Session expired: send the provider back to the login screen
        LaunchedEffect(expired) {
            // The effect restarts whenever expired changes and navigates only once it is true; the
            // initial false does nothing.
            if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen())
        }

        Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar("订单明细", onBack = { AppNavigator.pop() })

            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                // Each keystroke goes to onOrderNoChange, which trims the text, cuts it to 32
                // characters and reloads page 1. The field then shows that stored value, not the
                // raw input.
                MerchantField(value = orderNo, onValueChange = model::onOrderNoChange, placeholder = "输入订单号搜索")
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tabs follow the order of ORDER_FILTERS, and selected compares the model's status
                // with each pair's code, so null selects 全部. Each tab has weight 1f, so the four
                // split the row width evenly.
                ORDER_FILTERS.forEach { (title, value) ->
                    GbProviderTab(
                        text = title,
                        selected = status == value,
                        onClick = { model.setStatus(value) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            Spacer(Modifier.height(8.dp))

            // The full-area loader appears only while the list is empty, as after a refresh.
            // During loadMore the rows stay visible, and the button shows the busy text instead.
            if (loading && list.isEmpty()) {
                GroupBuyLoading(Modifier.weight(1f))
            } else {
                // A plain Column with verticalScroll composes every loaded order at once;
                // weight(1f) gives it the height left below the tabs.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Retry calls refresh, so it restarts at page 1 rather than repeating the page
                    // that failed.
                    if (error.isNotBlank()) {
                        MerchantErrorLine(error)
                        MerchantPrimaryButton(text = "重试", onClick = { model.refresh() })
                    }
                    // Reached only when not loading, since an empty list during loading takes the
                    // loader branch. The error check keeps the empty hint from showing alongside a
                    // failure.
                    if (list.isEmpty() && error.isBlank()) {
                        GbProviderEmpty("暂无符合条件的订单")
                    }
                    list.forEach { OrderRow(it) }

                    if (list.isNotEmpty()) {
                        // total is the count from the last response, so it can exceed the rows
                        // shown, e.g. 共 45 笔 with 20 rows loaded.
                        Text(
                            text = "共 $total 笔",
                            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                            color = GroupBuyColors.hintText,
                            fontSize = 12.sp,
                        )
                        // Hidden once the last response reports no more pages; disabled while
                        // loading, which matches loadMore's own guard.
                        if (hasMore) {
                            MerchantPrimaryButton(
                                text = if (loading) "加载中…" else "加载更多",
                                enabled = !loading,
                                onClick = { model.loadMore() },
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}
