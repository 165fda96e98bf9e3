/*
 * Bottom sheets for paying to promote a circle post: boosting picks a tier, and top bidding picks
 * a rank slot and a duration. Both follow the same order: options are chosen in an AppBottomSheet,
 * confirm sets askPwd, and on the next composition the function returns early showing only
 * PaymentPasswordSheet, whose verified value goes to onPay with the selections. Selections stay
 * remembered, so dismissing the password sheet returns to the options unchanged.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.CircleBidRankPrice
import com.telravo.app.api.model.CircleBoostTier
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.profile.settings.PaymentPasswordSheet

/** 可选的置顶时长（小时），不超过服务端给的上限。 */
private val BidHourOptions = listOf(6, 12, 24, 48, 72, 168)

/** 一行可选项：选中金色描边 + 浅金底（与 [BidHoursItem] 同一套配色）。 */
@Composable
private fun PromoteOption(text: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before border and background so both follow the rounded shape, and clickable
    // comes before the inner padding so the padded area is tappable too.
    Text(
        text,
        color = if (selected) BidGold else BidTextPrimary,
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(10.dp))
            .border(1.dp, if (selected) BidSelectedBorder else BidUnselectedBorder, RoundedCornerShape(10.dp))
            .background(if (selected) BidSelectedBg else BidUnselectedBg)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
    )
}

/**
 * A full-width rounded red confirm button shared by both sheets.
 */
@Composable
private fun PromoteConfirm(text: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(22.dp)).background(BrandRed)
            .clickable(onClick = onClick).padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
}

/** 助力弹层：选档位，再输支付密码，交给 [onPay]（档位、支付密码 md5）从余额扣款。 */
@Composable
internal fun CircleBoostSheet(
    tiers: List<CircleBoostTier>,
    onDismiss: () -> Unit,
    onPay: (CircleBoostTier, String) -> Unit,
) {
    // An empty tier list falls back to CircleBoostTier.fallback, and the first entry starts
    // selected.
    val list = tiers.ifEmpty { CircleBoostTier.fallback }
    val selected = remember { mutableStateOf(list.first()) }
    val askPwd = remember { mutableStateOf(false) }
    // While askPwd is set, only the password sheet is drawn; the early return skips the option
    // sheet.
    if (askPwd.value) {
        PaymentPasswordSheet(onDismiss = { askPwd.value = false }, onVerified = { onPay(selected.value, it) })
        return
    }
    AppBottomSheet(title = "助力", onDismiss = onDismiss) {
        // The index goes to labelFor, so each tier's label can depend on its position.
        list.forEachIndexed { i, t ->
            PromoteOption("${t.labelFor(i)} ¥${t.amountLabel} · 热度 +${t.heat}", selected.value == t) { selected.value = t }
        }
        // Confirm only asks for the password; onPay runs after verification.
        PromoteConfirm("确认助力") { askPwd.value = true }
    }
}

/** 竞价置顶弹层：选名次与时长（价格与余额由 [loadBidPrices] 拉取），再输支付密码，交给 [onPay]。 */
@Composable
internal fun CircleBidSheet(
    onDismiss: () -> Unit,
    onPay: (rankSlot: Int, hours: Int, payPwd: String) -> Unit,
) {
    // Passed only to loadBidPrices; nothing else here reads it.
    val open = remember { mutableStateOf(true) }
    val prices = remember { mutableStateOf<List<CircleBidRankPrice>>(emptyList()) }
    // These defaults of 24 and 168 hours, and the 0.0 balance, apply until loadBidPrices fills
    // them in.
    val defaultHours = remember { mutableStateOf(24) }
    val maxHours = remember { mutableStateOf(168) }
    val balance = remember { mutableStateOf(0.0) }
    // Rank 1 is preselected even before any prices arrive.
    val slot = remember { mutableStateOf(1) }
    val hours: MutableState<Int> = remember { mutableStateOf(24) }
    val askPwd = remember { mutableStateOf(false) }
    // Runs once; hours is set from defaultHours only after loading returns, so a duration picked
    // earlier is overwritten.
    LaunchedEffect(Unit) {
        loadBidPrices(open, prices, defaultHours, maxHours, balance)
        hours.value = defaultHours.value
    }
    if (askPwd.value) {
        PaymentPasswordSheet(onDismiss = { askPwd.value = false }, onVerified = { onPay(slot.value, hours.value, it) })
        return
    }
    AppBottomSheet(title = "竞价置顶", onDismiss = onDismiss) {
        // No rank rows appear until prices load.
        prices.value.forEach { p ->
            PromoteOption("第${p.rankSlot}名 ¥${p.amountYuan} / 24小时", slot.value == p.rankSlot) { slot.value = p.rankSlot }
        }
        // The server default is merged into the fixed options, then duplicates and values above
        // maxHours are dropped. Example: default 36 and max 48 give 6, 12, 24, 36, 48.
        val options = (BidHourOptions + defaultHours.value).distinct().sorted().filter { it <= maxHours.value }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            // Each chip receives the whole list, its index and the shared hours state.
            items(options.size) { BidHoursItem(options, it, hours) }
        }
        // The balance is shown with two decimals, so it reads 0.00 before loading finishes.
        Text("钱包余额 ¥${"%.2f".format(balance.value)}", color = Color(0xFF6B7280), fontSize = 13.sp)
        PromoteConfirm("确认置顶") { askPwd.value = true }
    }
}
