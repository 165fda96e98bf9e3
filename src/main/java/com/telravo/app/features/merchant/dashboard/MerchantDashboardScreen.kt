package com.telravo.app.features.merchant.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar

class MerchantDashboardScreen : Screen {
    @Composable
    override fun Content() {
        val model  = rememberScreenModel<MerchantDashboardScreenModel>()
        val stats        by model.stats.collectAsState()
        val isLoading    by model.loading.collectAsState()
        val error         by model.error.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()

        // Keyed on Unit, so this load runs once when the screen enters composition, not on each
        // recomposition.
        LaunchedEffect(Unit) { model.load() }

        // An expired merchant session sends the user back to re-authenticate.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().background(ShopColors.pageBg),
        ) {
            ShopTopBar(title = "看板", onBack = { AppNavigator.pop() })
            // Order matters: an error wins over loaded stats, and stats already loaded stay
            // visible during a reload instead of the spinner.
            when {
                error.isNotBlank() -> ShopEmptyState(error, retryLabel = "重试") { model.load() }
                // Delegated properties can't be smart-cast, so the null check above still needs !!
                // here.
                stats != null -> DashboardBody(stats!!)
                isLoading -> ShopLoading()
                else -> ShopEmptyState("暂无数据", retryLabel = "刷新") { model.load() }
            }
        }
    }
}
