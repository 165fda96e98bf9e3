/*
 * Draws a horizontally scrolling row of merchant tabs on the card background, with a thin divider
 * underneath. The caller owns the selection: each tab compares its key with current and reports
 * taps through onSelect, so the highlight moves only when the caller passes a new current value.
 * Any tab whose badge is above zero also shows a count pill drawn by BadgeDot.
 */
package com.telravo.app.features.merchant.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple

/**
 * 14sp，选中态 accent 并带 2dp 下划线；tab 标签右侧显示红点数字。
 */
@Composable
fun MerchantTabBar(
    tabs: List<MerchantTabItem>,
    current: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scrollable once the tabs overflow the available width.
    val scrollState = rememberScrollState()
    Column(modifier = modifier.fillMaxWidth().background(ShopColors.cardBg)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Tabs are drawn in list order. If two tabs share a key, both show as active and both
            // send the same key to onSelect.
            tabs.forEach { tab ->
                val active = tab.key == current
                // The whole padded column is the tap target, so the label, the badge and the
                // underline area all trigger onSelect.
                Column(
                    modifier = Modifier
                        .clickableNoRipple { onSelect(tab.key) }
                        .padding(horizontal = 15.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            text = tab.label,
                            color = if (active) ShopColors.accent else ShopColors.subText,
                            fontSize = 14.sp,
                            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                        )
                        // A zero or negative badge draws neither the spacer nor the pill, so the
                        // label sits flush with no gap.
                        if (tab.badge > 0) {
                            Spacer(Modifier.width(3.dp))
                            BadgeDot(tab.badge)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // The underline box is laid out for every tab and only its colour changes, so
                    // switching tabs does not change any tab's height or shift the row.
                    Box(
                        modifier = Modifier
                            .width(18.dp)
                            .height(2.dp)
                            .background(
                                if (active) ShopColors.accent else Color.Transparent,
                                RoundedCornerShape(1.dp),
                            ),
                    )
                }
            }
        }
        // Bottom hairline divider.
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
    }
}

@Composable
private fun BadgeDot(count: Long) {
    // The count is capped for display: 5 shows as "5", 99 as "99", and 100 or more as "99+".
    val label = if (count > 99) "99+" else "$count"
    Box(
        modifier = Modifier
            .background(ShopColors.accent, RoundedCornerShape(8.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps "99+" on one line inside the narrow pill.
        Text(text = label, color = Color.White, fontSize = 10.sp, maxLines = 1)
    }
}
