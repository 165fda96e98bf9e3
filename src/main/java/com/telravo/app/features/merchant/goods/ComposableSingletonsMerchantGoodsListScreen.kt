/*
 * Holds shared composable lambdas for the goods list: a "New" action that pushes a blank goods
 * editor, and a loading footer for lazy lists.
 */
package com.telravo.app.features.merchant.goods

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple

internal object ComposableSingletonsMerchantGoodsListScreen {
    // 「新建」入口：打开空白的商品编辑页
    var newGoodsAction: @Composable (() -> Unit) = {
        Text(text = "＋ 新建", modifier = Modifier.padding(horizontal = 12.dp).clickableNoRipple {
                    // The 0L id stands for the new, unsaved goods item.
                    AppNavigator.push(MerchantGoodsEditScreen(0L))
                }, color = ShopColors.accent, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }

    /**
     * Separate from the card screen's identical var, so reassigning one leaves the other
     * unchanged.
     */
    var loadingFooter: @Composable (LazyItemScope.() -> Unit) = {
        ListFooter("加载中…")
    }
}
