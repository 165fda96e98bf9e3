/*
 * Shows a bottom sheet that ranks the top-selling group-buy deals for one city and category. The
 * sheet composable holds three pieces of remembered state (deals, loading, failed). A
 * LaunchedEffect fills that state from GroupBuyApi.getHotRank, and the `when` block reads it to
 * show one of three views: a loading message, an empty or failure message, or a scrolling list.
 * Each list row is drawn by HotRankRow, which gets its rank from the row's position in the list.
 * Tapping a row reports its dealId and then closes the sheet.
 */
package com.telravo.app.features.groupbuy.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.groupbuy.groupBuyPrice
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Ranking1
import kotlin.coroutines.cancellation.CancellationException

/**
 * 分类热销榜 BottomSheet。
 *
 * 通过 [GroupBuyApi.getHotRank] 拉某城市、某分类下的热销套餐（20 条），
 * 在客户端展示成前三名彩色排序号的榜单卡片。加载失败或分类下暂无热销时给空态提示。
 *
 * 纯图标风格：不用 emoji，前三名用颜色区分。
 */
@Composable
fun GroupBuyHotRankSheet(
    cityCode: String,
    categoryId: String,
    title: String,
    onDismiss: () -> Unit,
    onDealClick: (String) -> Unit,
) {
    var deals by remember { mutableStateOf<List<GroupBuyDealCard>>(emptyList()) }
    // Starts as true so the first frame shows the loading text instead of the empty-state message.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }

    // The effect restarts only when cityCode or categoryId changes, which cancels any load still
    // running; a change to title alone does not reload.
    LaunchedEffect(cityCode, categoryId) {
        // Both flags are reset so a failure from the previous keys does not show during the new
        // load. Old deals stay in state, but the loading branch hides them.
        loading = true
        failed = false
        deals = runCatching {
            GroupBuyApi.getHotRank(cityCode, categoryId, 20, false).list
        }.getOrElse {
            // runCatching also catches cancellation, so it is rethrown here. Otherwise a cancelled
            // load would set failed and write an empty list over the state the restarted effect is
            // filling.
            if (it is CancellationException) throw it
            // Failure and a genuinely empty result both leave deals empty; this flag is the only
            // thing that tells the two apart.
            failed = true
            emptyList()
        }
        // This runs after both success and failure. It is skipped on cancellation, but the
        // restarted effect sets loading itself.
        loading = false
    }

    // A blank title, such as whitespace only, falls back to the generic heading.
    val sheetTitle = if (title.isNotBlank()) "${title}热销榜" else "热销榜"

    AppBottomSheet(
        title = sheetTitle,
        onDismiss = onDismiss,
        doneText = "关闭",
    ) { dismiss ->
        Box(Modifier.fillMaxWidth().heightIn(min = 160.dp, max = 460.dp)) {
            // Branch order matters: loading is checked first, and the isEmpty branch then covers
            // both a failed load and an empty result.
            when {
                loading -> {
                    Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                        Text(text = "榜单加载中…", fontSize = 13.sp, color = GroupBuyColors.hintText)
                    }
                }
                deals.isEmpty() -> {
                    Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                        Text(
                            text = if (failed) "榜单加载失败，请稍后重试" else "这个类目还没有热销套餐",
                            fontSize = 13.sp,
                            color = GroupBuyColors.hintText,
                        )
                    }
                }
                else -> {
                    // The surrounding Box caps the height at 460dp, so the list scrolls inside the
                    // sheet when it has more rows than fit.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // dealId is used as the lazy key, so each id must appear only once in the
                        // list. Rank is index + 1, so the first item is shown as rank 1.
                        itemsIndexed(deals, key = { _, it -> it.dealId }) { index, deal ->
                            val onClick = remember(onDealClick, deal, dismiss) {
                                { onDealClick(deal.dealId); dismiss() }
                            }
                            // onClick is remembered per deal so the row gets a stable lambda. It
                            // reports the id before calling dismiss, which is supplied by
                            // AppBottomSheet.
                            HotRankRow(rank = index + 1, card = deal, onClick = onClick)
                        }
                        // This key must not equal any dealId, because all keys in the LazyColumn
                        // share one key space.
                        item(key = "bottom_gap") { Spacer(Modifier.height(12.dp)) }
                    }
                }
            }
        }
    }
}

/** 前三名排序号颜色，第 4 名起用提示色文字。 */
private val RankMedalColors = listOf(
    Color(0xFFE92817),
    Color(0xFFFF8A00),
    Color(0xFFFFB300),
)

@Composable
private fun HotRankRow(rank: Int, card: GroupBuyDealCard, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().groupBuyClickable(onClick).padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 排序号：前三名专用色 + 稍大加粗，其余提示色。
        Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
            // Rank 1 maps to index 0 (red) and rank 3 to index 2. Rank 4 or higher falls outside
            // the list, gets null, and uses the hint color.
            val medal = RankMedalColors.getOrNull(rank - 1)
            Text(
                text = rank.toString(),
                fontSize = if (rank <= 3) 17.sp else 14.sp,
                fontWeight = if (rank <= 3) FontWeight.Bold else FontWeight.Medium,
                color = medal ?: GroupBuyColors.hintText,
            )
        }
        Spacer(Modifier.width(6.dp))
        // 缩略图（无图则 outline ranking 线图标占位）
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(GroupBuyColors.tagBg),
            contentAlignment = Alignment.Center,
        ) {
            // When cover is blank, an outline icon is drawn on the tagBg box in place of the
            // image.
            if (card.cover.isNotBlank()) {
                AsyncImage(
                    model = card.cover, contentDescription = card.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)),
                )
            } else {
                Icon(Iconsax.Outline.Ranking1, null, modifier = Modifier.size(20.dp), tint = GroupBuyColors.hintText)
            }
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column whatever width is left after the fixed 26 + 6 + 56 + 10
        // = 98dp on its left.
        Column(Modifier.weight(1f)) {
            Text(
                text = card.title.ifBlank { "团购套餐" },
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Medium,
                color = GroupBuyColors.titleText,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The store line and its spacer are dropped together, so a blank storeName leaves no
            // extra gap.
            if (card.storeName.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = card.storeName,
                    fontSize = 11.sp,
                    color = GroupBuyColors.subText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = groupBuyPrice(card.salePriceCents),
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, color = GroupBuyColors.accent,
                )
                // The sold count appears only when it is positive; zero hides it along with its
                // spacer.
                if (card.soldCount > 0) {
                    Spacer(Modifier.width(6.dp))
                    Text(text = "已售${card.soldCount}", fontSize = 11.sp, color = GroupBuyColors.hintText)
                }
            }
        }
    }
}
