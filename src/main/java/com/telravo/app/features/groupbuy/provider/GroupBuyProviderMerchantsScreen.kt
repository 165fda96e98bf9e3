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
 * Lists the merchants bound to the provider, with keyword search, audit-status tabs, paging and a
 * redirect to login when the session expires.
 */
class GroupBuyProviderMerchantsScreen : Screen {
    @Composable
    override fun Content() {
        val model = rememberScreenModel { GroupBuyProviderMerchantsScreenModel() }
        val loading by model.loading.collectAsState()
        val list by model.list.collectAsState()
        val total by model.total.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val keyword by model.keyword.collectAsState()
        val auditFilter by model.auditFilter.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()

        // Keyed on expired so it re-runs only when that flag changes. replace rather than push
        // keeps this screen off the back stack after the session ends.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen())
        }

        Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = "我的商家", onBack = { AppNavigator.pop() })
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                MerchantField(
                    value = keyword,
                    onValueChange = model::onKeywordChange,
                    placeholder = "搜索商家名称 / 手机号",
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each entry pairs a tab label with an audit status. A tab is selected when its
                // status equals auditFilter, and weight(1f) gives all tabs equal width.
                AUDIT_FILTERS.forEach { (label, status) ->
                    GbProviderTab(label = label, selected = auditFilter == status, onClick = { model.setAuditFilter(status) }, modifier = Modifier.weight(1f))
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The full-area spinner shows only on a first or empty load. While more pages load,
            // the existing rows stay visible and the button below reports the busy state instead.
            if (loading && list.isEmpty()) {
                GroupBuyLoading(modifier = Modifier.weight(1f))
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (error.isNotBlank()) {
                        MerchantErrorLine(text = error)
                        MerchantPrimaryButton(text = "重试", onClick = { model.refresh() })
                    }
                    // The empty hint is held back while an error shows, so a failed load is not
                    // mistaken for having no merchants.
                    if (list.isEmpty() && error.isBlank()) {
                        GbProviderEmpty("还没有绑定的商家。用邀请码或代商家提交入驻来拓展第一家。")
                    }
                    list.forEach { m ->
                        MerchantRow(merchant = m, onClick = { AppNavigator.push(GroupBuyProviderMerchantDetailScreen(merchantId = m.id)) })
                    }
                    if (list.isNotEmpty()) {
                        // With total 25 and hasMore true this reads "共 25 家，上拉加载更多". With hasMore
                        // false it is just "共 25 家".
                        val moreHint = "共 $total 家" + if (hasMore) "，上拉加载更多" else ""
                        Text(text = moreHint, color = GroupBuyColors.hintText, fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp))
                        if (hasMore) {
                            // Disabled while loading so repeated taps cannot start overlapping
                            // page requests.
                            MerchantPrimaryButton(text = if (loading) "加载中…" else "加载更多", enabled = !loading, onClick = { model.loadMore() })
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }
}
