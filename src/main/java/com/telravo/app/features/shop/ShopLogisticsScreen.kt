package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ReceiptItem

class ShopLogisticsScreen(private val subOrderId: Long) : Screen {
    @Composable
    override fun Content() {
        // The tag includes subOrderId, so the remembered model is keyed per sub-order and not
        // reused for another id.
        val model = rememberScreenModel(tag = "shop_logistics:$subOrderId") {
            ShopLogisticsScreenModel(subOrderId)
        }
        val logistics by model.logistics.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val errorMessage by model.errorMessage.collectAsState()
        val nav = LocalNavigator.currentOrThrow

        Box(
            modifier = Modifier.fillMaxSize().background(ShopColors.pageBg),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ShopTopBar(title = "物流进度", onBack = { nav.pop() })
                when {
                    // The spinner only shows while nothing is loaded yet. A reload that already
                    // has data keeps the old content on screen instead of blanking it.
                    logistics == null && isLoading -> ShopLoading(Modifier.weight(1f))
                    // No data and not loading counts as a failure. A blank error message falls
                    // back to the default text, and the action calls retry.
                    logistics == null -> ShopEmptyState(
                        message = errorMessage.ifBlank { "物流进度加载失败" },
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.ReceiptItem,
                        actionLabel = "重新加载",
                        onAction = model::retry,
                    )
                    else -> {
                        // A delegated `by` property can't be smart-cast after the null checks
                        // above, so it is unwrapped here once.
                        val data = requireNotNull(logistics)
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 10.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            ShopLogisticsHeadCard(data)
                            ShopLogisticsTimelineCard(data.nodes)
                            // The express and goods cards are optional. The head, timeline and
                            // receiver cards always render.
                            if (data.hasExpress) ShopLogisticsExpressCard(data)
                            if (data.goods.isNotEmpty()) ShopLogisticsGoodsCard(data)
                            ShopLogisticsReceiverCard(data)
                            Text(
                                text = "以上节点来自订单自身的流转时间。具体运输轨迹请以快递公司官网为准。",
                                modifier = Modifier.fillMaxWidth(),
                                color = ShopColors.hintText,
                                fontSize = 11.sp,
                                lineHeight = 16.sp,
                            )
                            // This adds extra space after the footnote on top of the column's
                            // bottom padding.
                            Spacer(modifier = Modifier.height(10.dp))
                        }
                    }
                }
            }
        }
    }
}
