/*
 * Shows one merchant's detail page for the group-buy provider side. A screen model keyed by
 * merchantId exposes loading, detail, stores, orders, error and expired as state flows, and the
 * composable collects them and draws cards from them. Data flows only from the model into the
 * layout. User actions go back out through model.load() for retry or through AppNavigator for
 * back, login and orders. The merchant, commission, store and order cards appear only once detail
 * holds a merchant, so error, retry and the bottom spacer are all that can show before that.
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
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.merchant.GbMerchantCard
import com.telravo.app.features.groupbuy.merchant.GbMerchantInfoRow
import com.telravo.app.features.groupbuy.merchant.GbMerchantSectionTitle
import com.telravo.app.features.groupbuy.merchant.GbMerchantStatusPill
import com.telravo.app.features.groupbuy.merchant.gbMerchantCents
import com.telravo.app.features.groupbuy.merchant.gbMerchantSubjectTypeText
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

/** 服务商-商家详情：商家信息 + 佣金 + 门店列表 + 最近订单，带 loading / error / retry。 */
class GroupBuyProviderMerchantDetailScreen(private val merchantId: String) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen instance across recompositions, so
        // the merchantId passed to the constructor is the one the model is built with.
        val model = rememberScreenModel { GroupBuyProviderMerchantDetailScreenModel(merchantId) }
        val loading by model.loading.collectAsState()
        val detail by model.detail.collectAsState()
        val stores by model.stores.collectAsState()
        val orders by model.orders.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()

        // Keyed on expired, so the effect reruns only when the flag changes. Using replace instead
        // of push takes this screen off the back stack, so pressing back on the login screen does
        // not return to the expired page.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen())
        }

        Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = "商家详情", onBack = { AppNavigator.pop() })
            // The full-page spinner shows only while nothing is loaded yet. When loading is true
            // but detail already exists, the scroll column stays on screen, so a reload keeps the
            // old content visible.
            if (loading && detail == null) {
                GroupBuyLoading(Modifier.weight(1f))
            } else {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Error and retry sit above the cards, so a failed reload shows its message
                    // next to data that was already loaded. The retry button calls model.load()
                    // again.
                    if (error.isNotBlank()) {
                        MerchantErrorLine(error)
                        MerchantPrimaryButton(text = "重试", onClick = { model.load() })
                    }
                    // When detail or its merchant is null, none of the cards below are drawn.
                    detail?.merchant?.let { m ->
                        GbMerchantCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                GbMerchantSectionTitle("${m.merchantName.ifBlank { "商家" }}", Modifier.weight(1f))
                                GbMerchantStatusPill(text = gbProviderMerchantAuditText(m.auditStatus), color = gbProviderMerchantAuditColor(m.auditStatus))
                            }
                            GbMerchantInfoRow("商家编号", m.merchantNo.ifBlank { "—" })
                            GbMerchantInfoRow("主体类型", gbMerchantSubjectTypeText(m.subjectType))
                            if (m.companyName.isNotBlank()) GbMerchantInfoRow("主体名称", m.companyName)
                            GbMerchantInfoRow("联系人", m.contactName.ifBlank { "—" })
                            GbMerchantInfoRow("联系电话", m.contactMobile.ifBlank { "—" })
                            // Drops blank parts before joining with spaces. For example, province
                            // "广东", an empty city and district "南山" give "广东 南山". If all three are
                            // blank, the row shows "—".
                            val region = listOf(m.province, m.city, m.district).filter { it.isNotBlank() }.joinToString(" ")
                            GbMerchantInfoRow("所在地区", region.ifBlank { "—" })
                            if (m.address.isNotBlank()) GbMerchantInfoRow("地址", m.address)
                            GbMerchantInfoRow("绑定来源", m.bindSource.ifBlank { "—" })
                        }
                        // 佣金
                        GbMerchantCard {
                            GbMerchantSectionTitle("佣金")
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Pending and settled amounts come from detail and fall back to 0
                                // when it is null. The cumulative figure comes from the merchant
                                // record instead.
                                GbProviderStat("${(detail?.commissionPendingCents ?: 0L).gbMerchantCents()}", "待结算", Modifier.weight(1f))
                                GbProviderStat("${(detail?.commissionSettledCents ?: 0L).gbMerchantCents()}", "已结算", Modifier.weight(1f))
                                GbProviderStat("${m.commissionCents.gbMerchantCents()}", "累计", Modifier.weight(1f))
                            }
                            // Rate and bind time appear only when a binding exists. The
                            // protection-until row also needs lockUntil to be neither null nor
                            // blank.
                            detail?.binding?.let { b ->
                                GbMerchantInfoRow("费率", gbProviderRateText(b.rateBp))
                                GbMerchantInfoRow("绑定时间", gbProviderTimeText(b.boundAt))
                                if (!b.lockUntil.isNullOrBlank()) GbMerchantInfoRow("保护期至", gbProviderTimeText(b.lockUntil))
                            }
                        }
                        // 门店
                        GbMerchantCard {
                            // The title count uses stores.size, so an empty list shows "（0）"
                            // followed by the placeholder text.
                            GbMerchantSectionTitle("门店（${stores.size}）")
                            if (stores.isEmpty()) {
                                Text("暂无门店", color = GroupBuyColors.hintText, fontSize = 13.sp)
                            }
                            stores.forEach { s -> StoreRow(s) }
                        }
                        // 最近订单
                        if (orders.isNotEmpty()) {
                            GbMerchantCard {
                                GbMerchantSectionTitle("最近订单")
                                orders.forEach { o -> OrderRow(o) }
                                // Pushes the orders screen on top of this one, with no arguments,
                                // so back returns to this detail page.
                                Text(
                                    text = "查看全部订单 ›",
                                    modifier = Modifier.groupBuyClickable { AppNavigator.push(GroupBuyProviderOrdersScreen()) },
                                    color = GroupBuyColors.accent,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                    // Adds trailing space after the last card, on top of the column's 16.dp
                    // padding, at the bottom of the scroll area.
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}
