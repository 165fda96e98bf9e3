/*
 * Renders a chat-style feed of payment notices, reading the list from PayNoticeScreenModel's
 * records state and drawing one bubble per notice. Content collects that state, so each emission
 * recomposes the screen: an empty list shows EmptyState, and anything else fills a reversed
 * LazyColumn of PaymentNoticeBubble items. Each bubble derives its amount colour and a joined
 * sub-info line from the notice's fields. Tapping a bubble pushes TransactionRecordDetailScreen
 * with that notice's id through AppNavigator, and the back button pops it.
 */
package com.telravo.app.features.paynotice

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.PaymentNotice
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.features.profile.settings.TransactionRecordDetailScreen

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.wallet

/**
 * Brand green for the avatar circle and the empty-state icon tint.
 */
private val PayGreen = Color(0xFF07C160)
private val PayGreenDark = Color(0xFF0F7A4F)
/**
 * Amount colours chosen in PaymentNoticeBubble for income, expense and pending notices.
 */
private val IncomeColor = Color(0xFF07C160)
private val ExpenseColor = Color(0xFFEF4444)
private val PendingColor = Color(0xFFF59E0B)

// 通知条目：点击进入交易详情
@Composable
private fun PaymentNoticeBubble(notice: PaymentNotice) {
    // Pending is checked first, so a pending income shows the pending colour, not the income
    // colour; only notices that are neither pending nor income fall through to the expense colour.
    val amountColor = when {
        notice.isPending -> PendingColor
        notice.isIncome -> IncomeColor
        else -> ExpenseColor
    }

    // 副信息行：如转账对方、备注等
    val subInfo = buildList {
        // A blank relatedUserName adds nothing. A positive relatedUserId prefixes the name with
        // "对方：", and otherwise the bare name is used; for example, name "A" with id 5 and remark
        // "rent" joins to "对方：A · rent".
        notice.relatedUserName.takeIf { it.isNotBlank() }?.let {
            if (notice.relatedUserId > 0) add("对方：$it") else add(it)
        }
        // The remark is skipped when it is blank or equal to the title, so the title text is not
        // repeated under itself.
        notice.remark.takeIf { it.isNotBlank() && it != notice.title }?.let { add(it) }
    }.joinToString(" · ")

    // The whole row, avatar included, is the tap target for opening the transaction detail by
    // notice id.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { AppNavigator.push(TransactionRecordDetailScreen(notice.id)) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // 头像：品牌色圆形"支"字
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(PayGreen),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "支",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(Modifier.width(8.dp))

        // 消息气泡：左下角为小圆角
        Column(
            modifier = Modifier
                .widthIn(max = 292.dp)
                .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomEnd = 14.dp, bottomStart = 4.dp))
                .background(Color.White)
                .border(0.5.dp, Color(0xFFE6EAF0), RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomEnd = 14.dp, bottomStart = 4.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // 主行：标题 + 金额
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted column takes all width the amount does not need, which keeps the
                // amount pinned to the right edge even with a long title.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = notice.title,
                            color = Color(0xFF1F2937),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The badge and its leading gap are emitted only for pending notices.
                        if (notice.isPending) {
                            Spacer(Modifier.width(6.dp))
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color(0xFFFEF3C7))
                                    .padding(horizontal = 5.dp, vertical = 1.dp),
                            ) {
                                Text(
                                    text = "审核中",
                                    color = PendingColor,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    // createTime is shown verbatim, with no formatting applied here.
                    Text(
                        text = notice.createTime,
                        color = Color(0xFF9AA7B8),
                        fontSize = 10.sp,
                    )
                }
                // signedAmountText is displayed as given; only its colour is decided in this
                // function.
                Text(
                    text = notice.signedAmountText,
                    color = amountColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // With no name and no usable remark the joined string is empty, so this row and its
            // spacer are omitted.
            if (subInfo.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = subInfo,
                    color = Color(0xFF6B7280),
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }

            // 底部：余额（如有）
            if (notice.balanceAfter != 0L) {
                // This block is reached only for a non-zero balanceAfter, so a zero value leaves
                // the bubble ending after the amount or sub-info row.
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "余额 ¥${notice.balanceAfterYuan}",
                    color = Color(0xFF9AA7B8),
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * Fills the space under the top bar and centres an icon, a heading and a hint line both ways.
 */
@Composable
private fun EmptyState() {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(Color(0xFFEFFAF1)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Iconsax.Outline.wallet,
                contentDescription = "荟音支付",
                modifier = Modifier.size(34.dp),
                tint = PayGreen,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = "暂无交易通知",
            color = SettingsTheme.Text.title,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "余额变动、收付款等资金流水都会在此展示",
            color = SettingsTheme.Text.tertiary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** 支付通知页：会话式展示交易通知，最新一条在底部 */
class PayNoticeScreen : Screen {
    /**
     * The screen model is created once per screen through rememberScreenModel, and records is
     * observed as state, so new notice lists recompose the list without building a new model.
     */
    @Composable
    override fun Content() {
        val model = rememberScreenModel { PayNoticeScreenModel() }
        val records by model.records.collectAsState()
        Column(Modifier.fillMaxSize().background(SettingsTheme.Base.pageBackground)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back only pops the navigator; no state is cleared here.
                IconButton(onClick = { AppNavigator.pop() }, content = ComposableSingletonsPayNoticeScreenKt.backIcon)
                Text(
                    "示例支付",
                    modifier = Modifier.weight(1f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = SettingsTheme.TopBar.titleText,
                    textAlign = TextAlign.Center,
                )
                // Spacer matching the 48 dp icon button on the left, so the weighted title stays
                // centred in the bar.
                Spacer(Modifier.width(48.dp))
            }
            // The empty check is re-run on every emission, so the screen switches between the
            // empty state and the list as records change.
            if (records.isEmpty()) {
                EmptyState()
            } else {
                // With reverseLayout the first emitted item is drawn at the bottom and the list
                // opens anchored there. records[0] therefore sits nearest the bottom, and the
                // model's ordering decides which notice appears last.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    reverseLayout = true,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Emitted first, so under the reversed layout this item is the lowest one,
                    // below every bubble.
                    item(content = ComposableSingletonsPayNoticeScreenKt.bottomSpacerItem)
                    // Keys by notice id so bubbles keep their identity when the list updates.
                    // LazyColumn requires these keys to be unique, so two notices sharing an id
                    // cannot both be listed.
                    items(records, key = { it.id }) { PaymentNoticeBubble(it) }
                }
            }
        }
    }
}
