/*
 * Routes into the merchant side. On first composition it checks MerchantSession.isValid() and
 * passes either MerchantHomeScreen or MerchantAuthScreen to AppNavigator.replace. Until that
 * happens it draws a title bar and a loading indicator on the shop page background.
 */
package com.telravo.app.features.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar

/**
 * 商家端入口。
 *
 * 先判 MerchantSession.isValid()：
 * - 过期 / 未登录 → 跳转认证页（MerchantAuthScreen）；
 * - 有效 → 跳转商家端首页（MerchantHomeScreen）。
 */
class ShopMerchantEntryScreen : Screen {

    @Composable
    override fun Content() {
        // Keyed on Unit, so the check runs once each time this screen enters composition; isValid
        // may read the stored token from SettingsManager on first use.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            val target = if (MerchantSession.isValid()) {
                MerchantHomeScreen()
            } else {
                MerchantAuthScreen()
            }
            AppNavigator.replace(target)
        }
        // 跳转期间短暂占位标题栏 + 加载
        Column(
            modifier = Modifier.fillMaxSize().background(ShopColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The back action pops from the navigator while the redirect is still pending.
            ShopTopBar("商城商家", { AppNavigator.pop() })
            // weight(1f) lets the loader fill the height left below the bar.
            ShopLoading(Modifier.weight(1f))
        }
    }
}
