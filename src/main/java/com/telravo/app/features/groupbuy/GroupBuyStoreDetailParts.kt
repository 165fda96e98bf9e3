package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.api.model.GroupBuyStore
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyCoverPlaceholder
import com.telravo.app.features.groupbuy.components.GroupBuyDealRow
import com.telravo.app.features.groupbuy.components.GroupBuyLoadMoreFooter
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTag
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.platform.GroupBuyDial
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.Call
import io.github.rabehx.iconsax.outline.Flag
import io.github.rabehx.iconsax.outline.Location
import io.github.rabehx.iconsax.outline.ShieldTick
import io.github.rabehx.iconsax.outline.share

/** 门店详情内容：头图、门店信息（导航/电话）、在售套餐列表与分页页尾。 */
@Composable
internal fun StoreContent(
    store: GroupBuyStore,
    deals: List<GroupBuyDealCard>,
    listState: LazyListState,
    isLoadingDeals: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    onOpenDeal: (String) -> Unit,
    onOpenDealReviews: (String, String) -> Unit,
    onNavigate: (GroupBuyStore) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier, state = listState, contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            Box(Modifier.fillMaxWidth().aspectRatio(1.8f)) {
                GroupBuyCoverPlaceholder(Modifier.fillMaxSize())
                val cover = store.cover.ifBlank { store.images.firstOrNull().orEmpty() }
                if (cover.isNotBlank()) AsyncImage(model = cover, contentDescription = store.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        item {
            Column(Modifier.fillMaxWidth().background(GroupBuyColors.cardBg).padding(16.dp)) {
                Text(store.name, color = GroupBuyColors.titleText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                val meta = listOf(
                    if (store.rating > 0) "${groupBuyRatingText(store.rating)} 分" else "",
                    store.categoryName,
                    if (store.avgPriceCents > 0) "人均 ${groupBuyPrice(store.avgPriceCents)}" else "",
                ).filter { it.isNotBlank() }.joinToString(" · ")
                if (meta.isNotBlank()) Text(meta, color = GroupBuyColors.subText, fontSize = 12.sp)
                Text(
                    listOf(groupBuyBusinessStatusText(store.businessStatus), groupBuyBusinessHoursText(store.businessHours)).filter { it.isNotBlank() }.joinToString(" · "),
                    color = GroupBuyColors.hintText,
                    fontSize = 12.sp,
                )
                if (store.tags.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Row { store.tags.take(4).forEach { GroupBuyTag(it, Modifier.padding(end = 6.dp)) } }
                }
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f).groupBuyClickable { onNavigate(store) }, verticalAlignment = Alignment.CenterVertically) {
                        Icon(Iconsax.Outline.Location, "导航", Modifier.size(16.dp), tint = GroupBuyColors.accent)
                        Spacer(Modifier.width(6.dp))
                        val distance = if (store.distanceM > 0) "${groupBuyDistanceLabel(store.distanceM)} · " else ""
                        Text(distance + store.address, color = GroupBuyColors.titleText, fontSize = 13.sp, maxLines = 2)
                    }
                    if (store.phone.isNotBlank()) {
                        Icon(Iconsax.Outline.Call, "拨打电话", Modifier.size(36.dp).groupBuyClickable { GroupBuyDial(store.phone) }.padding(8.dp), tint = GroupBuyColors.accent)
                    }
                }
            }
        }
        item {
            Text("团购套餐", color = GroupBuyColors.titleText, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp, 14.dp, 16.dp, 8.dp))
        }
        if (isLoadingDeals && deals.isEmpty()) {
            item { GroupBuyLoading(Modifier.fillMaxWidth().height(160.dp)) }
        } else if (deals.isEmpty()) {
            item { Text("该门店暂无在售套餐", color = GroupBuyColors.hintText, fontSize = 13.sp, modifier = Modifier.padding(16.dp)) }
        }
        items(deals, key = { it.dealId }) { deal ->
            Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                GroupBuyDealRow(item = deal, onClick = { onOpenDeal(deal.dealId) })
                Text(
                    "查看评价",
                    color = GroupBuyColors.subText,
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.End).groupBuyClickable { onOpenDealReviews(deal.dealId, deal.title) }.padding(vertical = 4.dp),
                )
            }
        }
        item { GroupBuyLoadMoreFooter(isLoadingMore = isLoadingMore, hasMore = hasMore, isEmpty = deals.isEmpty()) }
    }
}

/** 门店页顶栏：返回常显；[show] 时加白底，分享、举报、资质入口一直可点。 */
@Composable
internal fun StoreOverlayBar(
    show: Boolean,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onReport: () -> Unit,
    onOpenQualification: () -> Unit,
) {
    val tint = if (show) GroupBuyColors.titleText else Color.White
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (show) GroupBuyColors.cardBg else Color.Transparent)
            .statusBarsPadding()
            .height(48.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StoreBarIcon(Iconsax.Outline.ArrowLeft2, "返回", show, tint, onBack)
        Spacer(Modifier.weight(1f))
        StoreBarIcon(Iconsax.Outline.ShieldTick, "资质", show, tint, onOpenQualification)
        StoreBarIcon(Iconsax.Outline.Flag, "举报", show, tint, onReport)
        StoreBarIcon(Iconsax.Outline.share, "分享", show, tint, onShare)
    }
}

@Composable
private fun StoreBarIcon(icon: ImageVector, label: String, show: Boolean, tint: Color, onClick: () -> Unit) {
    Box(
        Modifier.size(36.dp).clip(CircleShape).background(if (show) Color.Transparent else Color(0x33000000)).groupBuyClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(20.dp), tint = tint)
    }
}
