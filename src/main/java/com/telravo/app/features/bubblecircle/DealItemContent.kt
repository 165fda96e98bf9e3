/*
 * Renders one row of the deal picker list. DealItemContent takes an index into items, builds that
 * deal's click action and passes both to DealPickerRow, which shows the cover, title and price. A
 * click reports the deal's id, title, cover and sale price in cents to onSelect, then calls
 * onDismiss.
 */
package com.telravo.app.features.bubblecircle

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import com.telravo.app.features.groupbuy.groupBuyPrice
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telravo.app.api.model.GroupBuyDealCard

class DealItemContent(
    private val items: List<GroupBuyDealCard>,
    private val onSelect: (String, String, String, Long) -> Unit,
    private val onDismiss: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val deal = items[index]
        // The lambda is remembered with onSelect, the deal and onDismiss as keys, so it is rebuilt
        // only when one of them changes. Inside it, onSelect always runs before onDismiss.
        val select = remember(onSelect, deal, onDismiss) {
            {
                onSelect(deal.dealId, deal.title, deal.cover, deal.salePriceCents)
                onDismiss()
            }
        }
        DealPickerRow(deal, select)
    }
}

/** 关联团购选择列表的一行：封面 + 标题 + 团购价。 */
@Composable
private fun DealPickerRow(deal: GroupBuyDealCard, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF3F4F6))) {
            // With a blank cover no image is loaded, and the grey rounded 56dp box is left as the
            // placeholder.
            if (deal.cover.isNotBlank()) AsyncImage(model = deal.cover, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A blank title shows a fixed Chinese fallback label instead of empty text.
            Text(deal.title.ifBlank { "未命名团购" }, color = Color(0xFF1F2937), fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // No price line is shown when salePriceCents is zero or negative. Otherwise
            // groupBuyPrice receives the raw cent value.
            if (deal.salePriceCents > 0) Text(groupBuyPrice(deal.salePriceCents), color = Color(0xFFE92817), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
