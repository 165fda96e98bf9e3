/*
 * Shows one merchant's goods in a grid so the user can pick one, and returns the picked card
 * through a callback before leaving the screen. The screen reads goods, pinned card, loading flags
 * and hasMore from a screen model as Compose state. It passes them to the shared grid view, and
 * the grid calls back into the model to load more or reload. An optional pinned card is drawn as a
 * full-width header, and its id is removed from the regular list so it appears only once.
 */
package com.telravo.app.features.chat.shopgoods

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.model.ShopGoodsCard
import com.telravo.app.features.shop.components.ShopGoodsGridView
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import kotlin.text.isNotBlank

/**
 * pinnedGoodsId 0 (the default) or any negative value means no pinned item, since only values
 * above zero are treated as a real id. onGoodsSelected is invoked only when a card is tapped,
 * never when the user backs out.
 */
class ShopGoodsPickerScreen(
    private val merchantId: Long,
    private val shopName: String = "",
    private val pinnedGoodsId: Long = 0L,
    private val onGoodsSelected: (ShopGoodsCard) -> Unit,
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The factory runs only when no model is cached for this tag, so merchantId and
        // pinnedGoodsId are read once, when the model is created.
        val model = rememberScreenModel(tag = "shop_goods_picker:$merchantId") {
            ShopGoodsPickerModel(merchantId = merchantId, pinnedGoodsId = pinnedGoodsId)
        }
        val goods by model.goods.collectAsState()
        val pinned by model.pinned.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()

        // 有置顶商品 id 时，把列表里同 id 的条目去掉，避免重复渲染
        val cleanedGoods = remember(goods, pinnedGoodsId) {
            // Recomputed only when goods or pinnedGoodsId changes; e.g. pinnedGoodsId 42 with ids
            // [7, 42, 9] gives [7, 9], while 0 passes the list through unchanged.
            if (pinnedGoodsId > 0) goods.filter { it.id != pinnedGoodsId } else goods
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BgColor)
                .statusBarsPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.ArrowLeft2,
                    contentDescription = "返回",
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { navigator.pop() },
                    tint = TextPrimary,
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        text = "选择商品",
                        color = TextPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The default empty shopName hides the subtitle, leaving only the title.
                    if (shopName.isNotBlank()) {
                        Text(
                            text = shopName,
                            color = TextTertiary,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            Box(
                modifier = Modifier
                    .weight(1f),
            ) {
                // Both tap paths, grid item and pinned card, run onGoodsSelected first and pop
                // second, so the caller gets the card while this screen is still on the stack.
                ShopGoodsGridView(
                    goods = cleanedGoods,
                    isLoading = isLoading,
                    isLoadingMore = isLoadingMore,
                    hasMore = hasMore,
                    onLoadMore = { model.loadMore() },
                    onGoodsClick = { card ->
                        onGoodsSelected(card)
                        navigator.pop()
                    },
                    emptyText = "这家店还没有上架商品",
                    emptyActionText = "重试",
                    onEmptyAction = { model.loadFirstPage() },
                    header = {
                        // 置顶商品卡占满整行，放在网格最顶部
                        pinned?.let { card ->
                            item(span = StaggeredGridItemSpan.FullLine) {
                                // The header lambda emits an item only when pinned is non-null, so
                                // without a pinned card the grid starts directly with
                                // cleanedGoods.
                                PinnedGoodsCard(
                                    card = card,
                                    onClick = {
                                        onGoodsSelected(card)
                                        navigator.pop()
                                    },
                                )
                            }
                        }
                    },
                    headerWhenEmpty = pinned != null,
                )
            }
        }
    }
}

/**
 * Colors shared by the screen header and PinnedGoodsCard.
 */
private val BgColor = Color(0xFFFCFCFD)
private val TextPrimary = Color(0xFF1A1A2E)
private val TextTertiary = Color(0xFF9CA3AF)

/** 置顶商品卡：整行宽，左图右文，显示价格。 */
@Composable
private fun PinnedGoodsCard(card: ShopGoodsCard, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(8.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover is cropped to fill a fixed 72dp square, so the row height stays steady
        // whatever the image ratio.
        AsyncImage(card.cover, card.title, contentScale = ContentScale.Crop, modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(card.title, fontSize = 15.sp, color = TextPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            // priceCents is converted to a two-decimal amount; e.g. 1999 becomes 19.99 and prints
            // as ¥19.99.
            Text("¥%.2f".format(card.priceCents / 100.0), fontSize = 15.sp, color = Color(0xFFEF4444))
        }
    }
}
