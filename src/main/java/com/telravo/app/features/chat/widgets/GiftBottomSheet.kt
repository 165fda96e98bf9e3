package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.GiftApi
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.GiftConfig
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.features.profile.mine.CoinPackage
import com.telravo.app.features.profile.mine.CoinPurchaseSheet
import com.telravo.app.features.profile.mine.payChannels
import com.telravo.app.features.profile.settings.loadWalletContent
import com.telravo.app.openim.OpenIMGroupManager
import com.telravo.app.openim.OpenIMGroupMembersInfo
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * 聊天页「送礼物」面板：礼物列表（GET /app/config/gifts）与金豆余额；群聊先选收礼人；
 * 金豆不足时在面板内充值（[giftRechargeFlow]）。点「赠送」后由调用方确认支付密码并发送。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GiftBottomSheet(
    groupID: String,
    peer: OpenIMGroupMembersInfo?,
    onSend: (GiftConfig, OpenIMGroupMembersInfo) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var gifts by remember { mutableStateOf<List<GiftConfig>>(emptyList()) }
    var selected by remember { mutableStateOf<GiftConfig?>(null) }
    var receiver by remember { mutableStateOf(peer) }
    val members = remember { mutableStateOf<List<OpenIMGroupMembersInfo>>(emptyList()) }
    val loadingMembers = remember { mutableStateOf(groupID.isNotEmpty()) }
    val coinBalance = remember { mutableStateOf(0) }
    val walletAmount = remember { mutableStateOf("") }
    val showRecharge = remember { mutableStateOf(false) }
    val isRecharging = remember { mutableStateOf(false) }
    val walletInfo = remember { mutableStateOf(WalletInfo()) }
    val packages = remember { mutableStateOf<List<CoinPackage>>(emptyList()) }
    val channels = remember { mutableStateOf(PaymentChannelsConfig()) }

    LaunchedEffect(Unit) {
        val resp = GiftApi.configGifts(false)
        gifts = runCatching { resp.jsonParser.decodeFromJsonElement<List<GiftConfig>>(resp.dataElement() as JsonArray) }.getOrDefault(emptyList())
        runCatching { WalletApi.getInfo(false) }.getOrNull()?.let { coinBalance.value = it.coinBalance; walletAmount.value = it.walletAmount }
        if (groupID.isNotEmpty()) OpenIMGroupManager.getGroupMemberList(groupID, 0, 0, 1000, GiftBottomSheetLoginCallback(members, loadingMembers))
    }
    LaunchedEffect(showRecharge.value) { loadWalletContent(showRecharge, walletInfo, packages, channels) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ChatTheme.GiftSheet.cardBackground) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("送礼物", color = ChatTheme.GiftSheet.primaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text("荟音币 ${coinBalance.value}  充值 ›", color = ChatTheme.GiftSheet.secondaryText, fontSize = 14.sp,
                    modifier = Modifier.clickable { showRecharge.value = true })
            }
            if (groupID.isNotEmpty()) {
                if (loadingMembers.value) Text("加载中…", color = ChatTheme.GiftSheet.secondaryText, fontSize = 13.sp)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(members.value, key = { it.userID }) { m -> GiftChip(m.nickname, receiver?.userID == m.userID) { receiver = m } }
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(gifts, key = { it.id }) { g -> GiftChip(g.name, selected?.id == g.id) { selected = g } }
            }
            val gift = selected
            val to = receiver
            GiftChip(if (to == null && groupID.isNotEmpty()) "请选择收礼人" else "赠送", gift != null && to != null) {
                if (gift != null && to != null) onSend(gift, to)
            }
        }
    }

    if (showRecharge.value) {
        ModalBottomSheet(onDismissRequest = { showRecharge.value = false }, containerColor = Color.White) {
            CoinPurchaseSheet(
                currentBalance = coinBalance.value,
                packages = packages.value,
                enabledPayChannels = payChannels.filter { ch ->
                    when (ch.key) {
                        "wechat" -> channels.value.wechatPayEnabled
                        "douyin" -> channels.value.douyinPayEnabled
                        "alipay" -> channels.value.alipayPayEnabled
                        else -> false
                    }
                },
                onPay = { pkg, payMethod ->
                    if (!isRecharging.value) {
                        isRecharging.value = true
                        scope.launch { giftRechargeFlow(pkg, payMethod, coinBalance, walletAmount, isRecharging, showRecharge) }
                    }
                },
            )
        }
    }
}

@Composable
private fun GiftChip(text: String, active: Boolean, onClick: () -> Unit) {
    Text(
        text,
        color = if (active) Color.White else ChatTheme.GiftSheet.primaryText,
        fontSize = 14.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (active) Color(0xFF8B5CF6) else ChatTheme.GiftSheet.chipUnselected)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
