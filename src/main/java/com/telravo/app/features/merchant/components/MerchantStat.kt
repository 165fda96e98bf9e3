package com.telravo.app.features.merchant.components

import androidx.compose.ui.graphics.Color
import com.telravo.app.features.shop.components.ShopColors

/** 统计条的一项。 */
data class MerchantStat(
    val label: String,
    val value: String,
    val hint: String = "",
    val valueColor: Color = ShopColors.titleText,
    val onClick: (() -> Unit)? = null,
)
