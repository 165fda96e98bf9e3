/*
 * Builds the sections of the transaction detail screen from a TransactionRecordDetail and its
 * optional TransactionDetailData. A header shows the type label and the signed amount. A basic
 * info card and a counterparty card follow, then one card per transaction kind (withdraw, gift,
 * coin exchange, red packet, transfer) with its own fields. All money arrives in fen and is
 * divided by 100.0 before formatYuanAmount, so 12345 is formatted from 123.45. Every row goes
 * through DetailRow, which draws nothing for a blank value, so missing fields disappear instead of
 * leaving empty labels.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.TransactionDetailData
import com.telravo.app.api.model.TransactionRecordDetail
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme

// 交易流水详情页（TransactionRecordDetailScreen）的区块。金额单位为分。

private fun fen(amount: Long): String = formatYuanAmount(amount / 100.0)

/**
 * Maps backend type codes to display labels. An unknown code is shown verbatim, and only a blank
 * code falls back to the generic label.
 */
private fun transactionTypeLabel(type: String): String = when (type) {
    "withdraw" -> "提现"
    "gift" -> "礼物"
    "coin_exchange" -> "金币兑换"
    "red_packet" -> "红包"
    "transfer" -> "转账"
    "recharge" -> "充值"
    else -> type.ifBlank { "交易" }
}

@Composable
private fun DetailRow(label: String, value: String) {
    // A blank value, including one made only of spaces, makes the whole row vanish. The cards rely
    // on this to hide optional fields and empty fallbacks.
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // The fixed 84dp label width lines the values up in one column across all rows.
        Text(label, color = SettingsTheme.Text.secondary, fontSize = 13.sp, modifier = Modifier.width(84.dp))
        Text(value, color = SettingsTheme.Text.primary, fontSize = 13.sp)
    }
}

/** 顶部：类型与金额（收入为正） */
@Composable
internal fun DetailHeader(detail: TransactionRecordDetail) {
    Column(
        Modifier.fillMaxWidth().background(Color(0xFF4A8FEF)).statusBarsPadding().padding(start = 4.dp, end = 16.dp, bottom = 24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow pops the navigation stack through AppNavigator.
            IconButton(onClick = { AppNavigator.pop() }) { Text("←", color = Color.White, fontSize = 20.sp) }
            Text("交易详情", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(transactionTypeLabel(detail.transactionType), color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
            // The sign comes from the amount itself: zero or positive gets "+", negative gets "-".
            // The magnitude is formatted separately, so -250 fen shows "-" followed by the text
            // for 2.5.
            Text(
                (if (detail.amount >= 0) "+" else "-") + fen(kotlin.math.abs(detail.amount)),
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
internal fun BasicInfoCard(detail: TransactionRecordDetail) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        SectionCard("交易信息") {
            DetailRow("交易类型", transactionTypeLabel(detail.transactionType))
            DetailRow("交易时间", detail.createTime)
            DetailRow("交易单号", detail.outTradeNo)
            // balanceAfter is in fen like the other amounts and goes through the same conversion.
            DetailRow("交易后余额", fen(detail.balanceAfter))
            DetailRow("备注", detail.remark)
        }
    }
}

/** 对方用户或群 */
@Composable
internal fun RelatedCard(detail: TransactionRecordDetail) {
    // transactionDetail may be null. In that case each row below can only use the fields on detail
    // itself.
    val tx = detail.transactionDetail
    Column(Modifier.padding(horizontal = 16.dp)) {
        SectionCard("交易对象") {
            // The name is resolved in order: relatedUserName, then the counterpartyName from tx,
            // then senderName. If all are blank, or tx is null and the first is blank, the row
            // hides. The ID row below uses the same order.
            DetailRow("对方", detail.relatedUserName.ifBlank { tx?.let { it.counterpartyName.ifBlank { it.senderName } }.orEmpty() })
            DetailRow("对方ID", detail.relatedUserNo.ifBlank { tx?.let { it.counterpartyNo.ifBlank { it.senderNo } }.orEmpty() })
            // The elvis operator only falls through on null. A non-null detail.groupName is used
            // even when blank, and then the row is hidden.
            DetailRow("群聊", detail.groupName ?: tx?.groupName.orEmpty())
        }
    }
}

@Composable
internal fun WithdrawDetailCard(tx: TransactionDetailData) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        SectionCard("提现明细") {
            // Blank parts are dropped before joining with single spaces. A blank real name gives
            // "label number" rather than a double space.
            DetailRow("收款账户", listOf(accountTypeLabel(tx.accountType), tx.realName, tx.accountNo).filter { it.isNotBlank() }.joinToString(" "))
            DetailRow("提现金额", fen(tx.amount))
            DetailRow("服务费", fen(tx.serviceFee))
            DetailRow("实际到账", fen(tx.netAmount))
        }
    }
}

@Composable
internal fun GiftDetailCard(tx: TransactionDetailData) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        SectionCard("礼物明细") {
            DetailRow("对方", tx.counterpartyName)
            DetailRow("价值", fen(tx.amount))
            DetailRow("说明", tx.remark)
        }
    }
}

@Composable
internal fun CoinExchangeDetailCard(tx: TransactionDetailData) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        SectionCard("兑换明细") {
            DetailRow("兑换金额", fen(tx.amount))
            DetailRow("说明", tx.remark)
        }
    }
}

@Composable
internal fun RedPacketDetailCard(tx: TransactionDetailData, detail: TransactionRecordDetail) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        SectionCard("红包明细") {
            DetailRow("发送人", tx.senderName)
            DetailRow("祝福语", tx.blessing)
            DetailRow("红包总额", fen(tx.totalAmount))
            // Shows the received count over the total, e.g. "3/10". This text always contains the
            // slash, so the row always appears.
            DetailRow("领取情况", "${tx.receivedCount}/${tx.count}")
            // A myAmount of zero or less becomes an empty string, which hides the row.
            DetailRow("我领取", if (tx.myAmount > 0) fen(tx.myAmount) else "")
            // The lookup order is reversed from RelatedCard: here the nested group name wins and
            // detail.groupName is the fallback.
            DetailRow("群聊", tx.groupName ?: detail.groupName.orEmpty())
        }
    }
}

@Composable
internal fun TransferDetailCard(tx: TransactionDetailData, detail: TransactionRecordDetail) {
    Column(Modifier.padding(horizontal = 16.dp)) {
        SectionCard("转账明细") {
            DetailRow("对方", tx.counterpartyName.ifBlank { detail.relatedUserName })
            DetailRow("转账金额", fen(tx.amount))
            // credited is a nullable Boolean. Null maps to an empty value, which hides the status
            // row.
            DetailRow("状态", when (tx.credited) { true -> "已到账"; false -> "待收款"; null -> "" })
            DetailRow("到账时间", tx.creditTime)
            DetailRow("说明", tx.remark)
        }
    }
}
