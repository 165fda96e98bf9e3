/*
 * Holds one shared composable lambda that draws a lazy list's loading footer as small, centered
 * hint-colored text, so callers reuse one instance rather than building a new lambda.
 */
package com.telravo.app.features.merchant.aftersale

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

object ComposableSingletonsMerchantAfterSaleListScreen {
    @JvmField
    val loadingFooterLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "加载中…",
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            color = ShopColors.hintText,
            fontSize = 12.sp,
            textAlign = TextAlign.Companion.Center
        )
    }
}
