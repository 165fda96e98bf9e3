/*
 * Shows one merchant settlement and its detail rows, using a screen model keyed by settlementId.
 * Content collects the model's detail, loading, error and expired flows and chooses a loading
 * view, an empty view with retry, or a scrolling body. When the session expires, the screen sends
 * the user to the merchant login screen. The refresh menu action and the retry button both call
 * model.load.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions

data class GroupBuyMerchantSettlementDetailScreen(val settlementId: String) : Screen {
    @Composable
    override fun Content() {
        val model = rememberScreenModel { GroupBuyMerchantSettlementDetailScreenModel(settlementId) }
        val detail by model.detail.collectAsState()
        val loading by model.loading.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()
        // Keyed on expired, so the effect restarts whenever the flag changes and navigates only
        // when it is true.
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen()) }
        MiniProgramMenuActions(MiniProgramMenuAction("刷新", model::load))

        Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar("结算单详情", { AppNavigator.pop() })
            val settlement = detail?.settlement
            when {
                // The loading view appears only while nothing has been loaded yet. During a reload
                // with a settlement already present, the body stays on screen.
                loading && settlement == null -> GroupBuyLoading(Modifier.weight(1f))
                // A blank error falls back to the fixed not-found message, so the empty view
                // always has text.
                settlement == null -> GroupBuyEmptyView(message = error.ifBlank { "结算单不存在或已删除" }, modifier = Modifier.weight(1f), actionText = "重试", onAction = model::load)
                else -> Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SettlementInfoCard(settlement)
                    // An error from a later load shows here while the previously loaded settlement
                    // stays visible.
                    if (error.isNotBlank()) MerchantErrorLine(error)
                    // A null detail or a null details list becomes an empty list for the rows
                    // card.
                    SettlementDetailRowsCard(detail?.details.orEmpty())
                }
            }
        }
    }
}
