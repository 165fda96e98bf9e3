package com.telravo.app.features.merchant.order

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.features.shop.components.ShopColors

/** 订单列表中的“加载中”提示项 */
internal val OrderListFooterLoading: @Composable LazyItemScope.() -> Unit = {
    Text(
        "加载中…",
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        color = ShopColors.hintText,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}
