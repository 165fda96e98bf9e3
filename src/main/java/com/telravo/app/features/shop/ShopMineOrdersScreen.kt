/*
 * Shows the order list by reusing ShopHomeContent with all three flags true.
 */
package com.telravo.app.features.shop

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen

/** 我的订单页 */
class ShopMineOrdersScreen : Screen {
    @Composable
    override fun Content() = ShopHomeContent(this, true, true, true)
}
