/*
 * Shows the logistics progress of one sub-order as a Voyager screen. A screen model keyed by the
 * sub-order id supplies the logistics record, a loading flag and an error message. Content uses
 * these three values to choose a loading view, a retry view, or a scrollable stack of cards. Once
 * data is present it goes to private card composables, each drawing one part of the record: status
 * head, node timeline, express details, goods in transit and receiver. A card with nothing to show
 * either returns early or is skipped by the caller, so the stack holds only populated sections.
 */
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
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage
import com.telravo.app.api.model.ShopLogistics
import com.telravo.app.api.model.ShopLogisticsNode

/**
 * subOrderId is the only input; it selects both the remembered model and the data it loads.
 */
class ShopLogisticsScreen(private val subOrderId: Long) : Screen {
    @Composable
    override fun Content() {
        // The tag embeds subOrderId, so the remembered model is keyed per sub-order, and the
        // factory lambda runs only when no model is stored under that key.
        val model = rememberScreenModel(tag = "shop_logistics:$subOrderId") {
            ShopLogisticsScreenModel(subOrderId)
        }
        // collectAsState recomposes on every emission, and the three states are read
        // independently, so a record can be present while isLoading is also true.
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
                    // Branch order matters: the spinner appears only when there is no record yet,
                    // so once data exists a reload keeps showing the old data instead of blanking
                    // the page. weight(1f) makes each branch fill the height left below the top
                    // bar.
                    logistics == null && isLoading -> ShopLoading(Modifier.weight(1f))
                    // No record and not loading means the load failed or returned nothing. A blank
                    // errorMessage falls back to the fixed failure text, and the action calls
                    // retry on the model.
                    logistics == null -> ShopEmptyState(
                        text = errorMessage.ifBlank { "物流进度加载失败" },
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.ReceiptItem,
                        actionText = "重新加载",
                        onAction = model::retry,
                    )
                    else -> {
                        // logistics is a delegated property, so Kotlin cannot smart-cast it. The
                        // earlier when branches already guarantee it is non-null here.
                        val data = requireNotNull(logistics)
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 10.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Card order is fixed. The express and goods cards are gated here,
                            // while the timeline and receiver cards decide for themselves whether
                            // to draw.
                            ShopLogisticsHeadCard(data)
                            ShopLogisticsTimelineCard(data.nodes)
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
                            // This extra space comes after the last item, on top of the 10.dp gap
                            // from spacedBy.
                            Spacer(modifier = Modifier.height(10.dp))
                        }
                    }
                }
            }
        }
    }
}

/** 头卡：物流状态 + 子订单号 */
@Composable
private fun ShopLogisticsHeadCard(logistics: ShopLogistics) {
    ShopTradeCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text comes from shopSubOrderStatusText given statusText and afterSaleStatus; an
            // empty result shows a dash.
            val status = shopSubOrderStatusText(logistics.statusText, logistics.afterSaleStatus).ifBlank { "—" }
            // Only a status exactly equal to "completed" uses the title colour; every other value,
            // blank included, uses the accent colour.
            Text(
                status,
                color = if (logistics.status == "completed") ShopColors.titleText else ShopColors.accent,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer pushes the order number to the right edge.
            Spacer(Modifier.weight(1f))
            if (logistics.subOrderNo.isNotBlank()) {
                Text("订单号 ${logistics.subOrderNo}", color = ShopColors.hintText, fontSize = 11.sp)
            }
        }
    }
}

/** 物流节点时间轴：圆点 + 竖线，最新节点圆点放大、标题加粗。 */
@Composable
private fun ShopLogisticsTimelineCard(nodes: List<ShopLogisticsNode>) {
    // An empty node list draws no card at all, rather than an empty one.
    if (nodes.isEmpty()) return
    // 最新节点：最后一个已完成的节点
    val latestIndex = nodes.indexOfLast { it.done }
    ShopTradeCard {
        nodes.forEachIndexed { index, node ->
            val isLatest = index == latestIndex
            val isLast = index == nodes.lastIndex
            // IntrinsicSize.Min sizes the row to its content, which gives the rail column's
            // fillMaxHeight a finite height. The weighted connector line can then stretch to the
            // row's bottom.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                verticalAlignment = Alignment.Top,
            ) {
                // 时间轴圆点 + 竖线
                Column(
                    modifier = Modifier.width(20.dp).fillMaxHeight(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This offsets the dot down from the row top.
                    Spacer(Modifier.height(4.dp))
                    Box(
                        Modifier
                            .size(if (isLatest) 12.dp else 8.dp)
                            .background(
                                if (node.done) ShopColors.accent else ShopColors.starEmpty,
                                CircleShape,
                            ),
                    )
                    // The last row draws no connector, so the rail ends at the final dot.
                    if (!isLast) {
                        Box(
                            Modifier
                                .width(1.dp)
                                .weight(1f)
                                .background(ShopColors.divider),
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // The 18.dp bottom padding creates the gap between rows. Because the row height
                // follows this column, the connector line also spans that gap. The last row has no
                // padding, so the card ends flush.
                Column(Modifier.weight(1f).padding(bottom = if (isLast) 0.dp else 18.dp)) {
                    Text(
                        node.title,
                        color = if (node.done) ShopColors.titleText else ShopColors.hintText,
                        fontSize = 14.sp,
                        fontWeight = if (isLatest) FontWeight.SemiBold else FontWeight.Medium,
                    )
                    // A blank description is skipped together with its spacer, so no stray gap
                    // remains.
                    if (node.desc.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            node.desc,
                            color = if (node.done) ShopColors.subText else ShopColors.hintText,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                        )
                    }
                    // isNullOrBlank lets node.time smart-cast to non-null, so shopFormatDateTime
                    // only receives a non-blank value.
                    if (!node.time.isNullOrBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(shopFormatDateTime(node.time), color = ShopColors.hintText, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** 物流单信息：物流公司 / 单号（可复制） / 发货时间。 */
@Composable
private fun ShopLogisticsExpressCard(logistics: ShopLogistics) {
    // Each line is conditional, and the caller checks only hasExpress, so this card can render
    // with no lines if all three fields are blank.
    ShopTradeCard {
        if (logistics.company.isNotBlank()) {
            ShopTradeInfoLine("物流公司", logistics.company)
        }
        if (logistics.no.isNotBlank()) {
            ShopTradeCopyLine("物流单号", logistics.no, toast = "单号已复制")
        }
        if (!logistics.shipTime.isNullOrBlank()) {
            ShopTradeInfoLine("发货时间", shopFormatDateTime(logistics.shipTime))
        }
    }
}

@Composable
private fun ShopLogisticsGoodsCard(logistics: ShopLogistics) {
    ShopTradeCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "在运商品",
                color = ShopColors.titleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.weight(1f))
            // The total appears only when goodsCount exceeds the listed items. For example,
            // goodsCount 5 with 3 goods shows 5, while equal counts show nothing.
            if (logistics.goodsCount > logistics.goods.size) {
                Text("共 ${logistics.goodsCount} 件", color = ShopColors.hintText, fontSize = 11.sp)
            }
        }
        logistics.goods.forEach { g ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The clipped Box gives the image rounded corners and a background that shows
                // wherever the image draws nothing.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(ShopColors.tagBg),
                ) {
                    AsyncImage(
                        model = g.cover,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // A blank title falls back to a generic label and is capped at two lines with
                    // an ellipsis.
                    Text(
                        g.title.ifBlank { "商品" },
                        color = ShopColors.titleText,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The spec line is omitted when blank and truncated to one line otherwise.
                    if (g.spec.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            g.spec,
                            color = ShopColors.hintText,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Quantity is printed as stored, after a multiplication sign, outside the weighted
                // column so it stays right-aligned.
                Text("×${g.quantity}", color = ShopColors.hintText, fontSize = 12.sp)
            }
        }
    }
}

/** 收货信息：收货人 / 手机号 / 收货地址。 */
@Composable
private fun ShopLogisticsReceiverCard(logistics: ShopLogistics) {
    // A null receiver, or one whose name and address are both blank, hides the card; a phone
    // number alone is not enough to show it.
    val receiver = logistics.receiver ?: return
    if (receiver.name.isBlank() && receiver.address.isBlank()) return
    ShopTradeCard {
        // Only non-blank parts are joined with two spaces. If the name is blank but the phone is
        // set, the line holds just the phone; if both are blank, it falls back to a dash.
        val nameLine = listOf(receiver.name, receiver.phone)
            .filter { it.isNotBlank() }
            .joinToString("  ")
        ShopTradeInfoLine("收货人", nameLine.ifBlank { "—" })
        if (receiver.address.isNotBlank()) {
            ShopTradeInfoLine("收货地址", receiver.address)
        }
    }
}
