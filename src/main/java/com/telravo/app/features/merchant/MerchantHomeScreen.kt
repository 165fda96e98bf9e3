package com.telravo.app.features.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import com.telravo.app.features.shop.ShopRefreshOnReturn
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopRefreshAction
import com.telravo.app.features.shop.components.ShopTopBar

internal class MerchantHomeScreen : Screen {

    @Composable
    override fun Content() {
        val model = rememberScreenModel { MerchantHomeScreenModel() }
        val me by model.me.collectAsState()
        val stats by model.stats.collectAsState()
        val loading by model.loading.collectAsState()
        val error by model.error.collectAsState()
        val statsError by model.statsError.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()

        LaunchedEffect(Unit) { model.load() }

        // Returning to this screen refreshes only the stats, not the profile.
        ShopRefreshOnReturn { model.refreshStats() }

        // Keyed on the flag so it runs again each time it flips; replace keeps the expired screen
        // off the back stack.
        LaunchedEffect(sessionExpired) {
            if (!sessionExpired) return@LaunchedEffect
            AppToast.show("商家端登录已过期，请重新验证")
            AppNavigator.replace(MerchantAuthScreen())
        }

        // The session is cleared before navigating so the auth screen starts without it.
        MiniProgramMenuActions(
            MiniProgramMenuAction(
                text = "退出登录",
                danger = true,
                onClick = {
                    MerchantSession.clear()
                    AppNavigator.replace(MerchantAuthScreen())
                }
            )
        )

        Column(modifier = Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            // Title falls back from the fetched shop name to the session's stored name, then to
            // the fixed label, skipping blank values.
            ShopTopBar(
                title = me?.merchant?.shopName?.takeIf { it.isNotBlank() } ?: MerchantSession.shopName.value.ifBlank { "商家端" },
                onBack = { AppNavigator.pop() },
                trailing = {
                    ShopRefreshAction(onClick = { model.load() })
                }
            )

            // Order matters: an error hides even a loaded profile, and a loaded profile stays
            // visible during a reload, so the spinner only appears before the first profile
            // arrives.
            when {
                error.isNotBlank() -> ShopEmptyState(error, actionText = "重试", onAction = { model.load() })
                me != null -> MerchantShell(
                    profile = me!!,
                    stats = stats,
                    statsError = statsError,
                    onRetryStats = { model.refreshStats() }
                )
                loading -> ShopLoading()
                else -> ShopEmptyState("暂无数据", actionText = "刷新", onAction = { model.load() })
            }
        }
    }
}
