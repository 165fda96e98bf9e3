package com.telravo.app.features.shop

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

/**
 * 取/新建地址编辑页的 ScreenModel，由 Voyager 按当前 Screen 的 key 缓存。
 */
@Composable
private fun Screen.rememberShopAddressEditScreenModel(): ShopAddressEditScreenModel =
    rememberScreenModel { ShopAddressEditScreenModel(null) }
