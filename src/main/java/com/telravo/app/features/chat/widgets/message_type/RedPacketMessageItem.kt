/*
 * Renders a red packet chat message as a 200dp card with a gradient upper area and a white lower
 * strip. The upper area holds an icon, the blessing and the total amount; the lower strip holds
 * the packet type or its claim status. For group packets, one effect reads the group's
 * configAmount from the local database, or from GroupApi if that fails, and a value of "N" hides
 * the amount. A second effect listens on AppEventBus for GroupSettingsSynced and makes the first
 * effect re-read. Claim status comes first from the message's own flags, then from
 * RedPacketClaimStore, and last, for group packets only, from RedPacketApi.status, whose answer is
 * written back to the store.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.GroupApi
import com.telravo.app.api.RedPacketApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.redpacket.formatRedPacketFen
import com.telravo.app.features.redpacket.redPacketYuanToFen
import com.telravo.app.features.redpacket.RedPacketClaimStore

/**
 * Each Top/Bottom pair is one vertical gradient; the Faded pairs replace the deep pairs once the
 * packet has any known status.
 */
private val RedTop = Color(0xFFF44336)
private val RedBottom = Color(0xFFD32F2F)
private val RedFadedTop = Color(0xFFF4A09C)
private val RedFadedBottom = Color(0xFFE89A99)
private val GoldTop = Color(0xFFFFD54F)
private val GoldBottom = Color(0xFFF9A825)
private val GoldFadedTop = Color(0xFFFFECB3)
private val GoldFadedBottom = Color(0xFFFFE082)
private val SilverTop = Color(0xFFCFD8DC)
private val SilverBottom = Color(0xFF90A4AE)
private val SilverFadedTop = Color(0xFFECEFF1)
private val SilverFadedBottom = Color(0xFFCFD8DC)
/**
 * Used only by RedPacketGlyph, for the flap and the seal.
 */
private val GlyphFlapGold = Color(0xFFF0C85A)
private val GlyphSealGold = Color(0xFFD4A84B)

/**
 * Red Packet message item.
 *
 * Card with blessing text, amount, type label.
 */
@Composable
fun RedPacketMessageItem(
    item: MessageItemUI,
) {
    // A message without redPacketInfo renders nothing at all.
    val redPacketInfo = item.redPacketInfo ?: return
    // A blank blessing falls back to a default line. Text longer than 8 characters keeps its first
    // 8 and gets an ellipsis, so a 10-character blessing is shown as 9 characters.
    val blessing = redPacketInfo.blessing.ifBlank { "恭喜发财，大吉大利" }.let {
        if (it.length > 8) it.take(8) + "…" else it
    }
    val redPacketId = redPacketInfo.redPacketId

    // Starts true, so the amount is visible for private packets and until the group config has
    // been read; only the group effect below changes it.
    var showAmount by remember { mutableStateOf(true) }

    // 获取群配置：DB 命中或 API 反查，refreshVersion 变化时重新读取
    // refreshing 标志用于跳过读取期间收到的事件
    if (redPacketInfo.isGroup && redPacketInfo.groupID.isNotBlank()) {
        // serverGroupId survives recompositions, so later re-reads skip resolveServerGroupId.
        // Incrementing refreshVersion restarts the effect because it is one of the effect's keys.
        // refreshing is true only while that effect's body runs.
        var serverGroupId by remember { mutableStateOf<String?>(null) }
        var refreshVersion by remember { mutableStateOf(0) }
        var refreshing by remember { mutableStateOf(false) }

        // A change to groupID or refreshVersion cancels the running read and starts a new one.
        LaunchedEffect(redPacketInfo.groupID, refreshVersion) {
            refreshing = true
            try {
            if (AppConfig.App.debug) println("🟢 [RedPacketCard] 读配置 refreshVersion=$refreshVersion")
            var configAmount: String? = null

            // 先查本地 DB
            val count = serverGroupId ?: GroupApi.resolveServerGroupId(redPacketInfo.groupID)
            if (count != null) {
                serverGroupId = count
                // runCatching means a database failure leaves configAmount null, which sends
                // control to the API lookup below.
                runCatching {
                    val g = ChatDatabaseManager.getInstance()
                        .getGroupById(count, AccountManager.getCurrentServerUserId())
                    configAmount = g?.configAmount
                    if (AppConfig.App.debug) println("🟢 [RedPacketCard] DB命中 serverGroupId=$count configAmount=$configAmount")
                }
            }

            // DB 未命中 → 调 API 反查，同时记下 server_group_id
            if (configAmount == null) {
                if (AppConfig.App.debug) println("🟢 [RedPacketCard] DB未命中 → 调API groupID=${redPacketInfo.groupID}")
                try {
                    val res = GroupApi.getInfo(redPacketInfo.groupID, true)
                    serverGroupId = res.groupId
                    configAmount = res.configAmount
                    if (AppConfig.App.debug) println("🟢 [RedPacketCard] API返回 serverGroupId=${res.groupId} configAmount=$configAmount")
                } catch (e: Throwable) {
                    if (AppConfig.App.debug) println("🟡 [RedPacketCard] API失败: ${e.message}")
                }
            }

            // Only the exact value "N" hides the amount; null or any other value shows it.
            showAmount = configAmount != "N"
            if (AppConfig.App.debug) println("🟢 [RedPacketCard] 最终 showAmount=$showAmount")
            } finally {
                // 无论成功失败都在出口复位
                refreshing = false
            }
        }

        // 监听群设置同步事件，触发重新读取
        val resolvedGroupId = serverGroupId
        LaunchedEffect(resolvedGroupId) {
            // While no server id is known, the effect ends at once and listens to nothing.
            val gid = serverGroupId ?: return@LaunchedEffect
            if (AppConfig.App.debug) println("🟢 [RedPacketCard] 开始监听 GroupSettingsSynced serverGroupId=$gid")
            // collect suspends for as long as this effect stays in composition.
            AppEventBus.events.collect { evt ->
                if (evt is AppEvent.GroupSettingsSynced && evt.groupId == gid) {
                    // 读取进行中时跳过事件
                    if (refreshing) {
                        if (AppConfig.App.debug) println("🟢 [RedPacketCard] 跳过自触发事件 refreshing=true")
                        return@collect
                    }
                    if (AppConfig.App.debug) println("🟢 [RedPacketCard] 事件驱动刷新 groupId=$gid")
                    // Bumping the key restarts the config effect, which reads configAmount again.
                    refreshVersion++
                }
            }
        }
    }

    // 红包状态: DB 归宿字段 + 本地缓存 + API 实时查询
    // 优先级: DB 归宿字段 > 本地缓存 > API
    var isClaimed by remember { mutableStateOf(item.redPacketClaimed) }
    // An empty string means no status is known. Any non-empty text switches the card to the faded
    // gradient and replaces the type label in the lower strip.
    var claimStatusText by remember { mutableStateOf("") }

    // 1. DB 归宿字段
    if (redPacketId > 0) {
        // The flags are checked in this order, so a message flagged both claimed and refunded
        // shows only the claimed label.
        if (item.redPacketClaimed) { isClaimed = true; claimStatusText = "已领取" }
        else if (item.redPacketRefunded) claimStatusText = "已退回"
        else if (item.redPacketExpired) claimStatusText = "已过期"
        else if (item.redPacketExhausted) claimStatusText = "已领完"
        else {
            // 2. 本地缓存（DB 字段均未命中时）
            val localRecord = RedPacketClaimStore.get(redPacketId, redPacketInfo.isGroup)
            if (localRecord != null) {
                // Cached codes: 1 claimed, 4 refunded, 3 expired, 2 exhausted. These match the
                // codes the API branch reads for 2 to 4; any other code leaves no status.
                when (localRecord.status) {
                    1 -> { isClaimed = true; claimStatusText = "已领取" }
                    4 -> claimStatusText = "已退回"
                    3 -> claimStatusText = "已过期"
                    2 -> claimStatusText = "已领完"
                }
            }
        }
    }

    // 3. API 实时查询（仅群聊，且尚无状态时）
    if (redPacketId > 0 && redPacketInfo.isGroup && !isClaimed && claimStatusText.isEmpty()) {
        LaunchedEffect(redPacketId) {
            // A null result leaves the state unchanged.
            val detail = RedPacketApi.status(redPacketId, false)
            if (detail != null) {
                isClaimed = detail.hasReceived
                // Codes 4, 3 and 2 take the label before hasReceived does. isClaimed is still set
                // from hasReceived, though, and bottomLabel checks isClaimed first.
                claimStatusText = when {
                    detail.status == 4 -> "已退回"
                    detail.status == 3 -> "已过期"
                    detail.status == 2 -> "已领完"
                    detail.hasReceived -> "已领取"
                    else -> ""
                }
                // 回写本地缓存
                if (detail.hasReceived) {
                    // The write-back lets later compositions find the status in
                    // RedPacketClaimStore without another API call; myAmount is converted to fen
                    // before it is stored.
                    RedPacketClaimStore.markClaimed(redPacketId, redPacketYuanToFen(detail.myAmount), redPacketInfo.isGroup)
                } else if (detail.status == 4) {
                    RedPacketClaimStore.markRefunded(redPacketId, redPacketInfo.isGroup)
                } else if (detail.status == 3) {
                    RedPacketClaimStore.markExpired(redPacketId, redPacketInfo.isGroup)
                } else if (detail.status == 2) {
                    RedPacketClaimStore.markExhausted(redPacketId, redPacketInfo.isGroup)
                }
            }
        }
    }

    // 类型配色：专属红包银色，其余红色（深色两色 + 浅色两色）
    val rpColors = when (redPacketInfo.type) {
        1 -> listOf(SilverTop, SilverBottom, SilverFadedTop, SilverFadedBottom)
        else -> listOf(RedTop, RedBottom, RedFadedTop, RedFadedBottom)
    }
    // The icon body is red on the silver card and near-white on the red card, so it stays visible
    // on either.
    val iconColor = if (redPacketInfo.type == 1) RedTop else Color.White.copy(alpha = 0.95f)
    // Type 1 is also the type that gets the silver colours; any code other than 1 or 3 gets the
    // default label.
    val typeName = when (redPacketInfo.type) {
        1 -> "专属红包"
        3 -> "手气红包"
        else -> "普通红包"
    }
    // isClaimed wins over the status text, so a packet that is both claimed and exhausted shows
    // the claimed-plus-type label.
    val bottomLabel = when {
        isClaimed -> "你已领取 [$typeName]"
        claimStatusText.isNotEmpty() -> claimStatusText
        else -> "[$typeName]"
    }

    Column(
        modifier = Modifier
            .width(200.dp)
            .clip(RoundedCornerShape(8.dp)),
    ) {
        // 双层结构：上层渐变区 + 下层白底文字区；状态（已领/退回等）决定渐变
        // 主体区：已领或有状态时改用浅色渐变
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (isClaimed || claimStatusText.isNotEmpty()) {
                        // The faded gradient applies as soon as the packet is claimed or any
                        // status text is set.
                        val fadedColors = listOf(
                            rpColors[2], rpColors[3] // 浅色版同渐变，颜色更淡
                        )
                        Brush.verticalGradient(colors = fadedColors)
                    } else {
                        val deepColors = listOf(
                            rpColors[0], rpColors[1] // 深色渐变
                        )
                        Brush.verticalGradient(colors = deepColors)
                    }
                )
                .padding(horizontal = 14.dp, vertical = 9.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 红包图标：圆角矩形主体 + 金色信封 V 形开口 + 中央金色印章
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    RedPacketGlyph(
                        bodyColor = iconColor,
                        modifier = Modifier.size(30.dp),
                    )
                    Spacer(Modifier.height(1.dp))
                    Text(
                        text = "荟音红包",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 8.sp,
                        maxLines = 1,
                    )
                }
                // Right: blessing + amount
                Spacer(Modifier.width(9.dp))
                // weight(1f) gives this column the rest of the row's width, which lets a long
                // blessing end in an ellipsis.
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(
                        text = blessing,
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A total of zero or less drops the amount line and its spacer;
                    // formatRedPacketFen formats the fen value.
                    if (redPacketInfo.totalAmount > 0) {
                        Spacer(Modifier.height(2.dp))
                        // Alpha 0 hides the amount but keeps its layout space, so the card does
                        // not change height when a group's config arrives.
                        Text(
                            text = "¥${formatRedPacketFen(redPacketInfo.totalAmount)}",
                            color = Color.White.copy(alpha = 0.95f),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.alpha(if (showAmount) 1f else 0f),
                        )
                    }
                }
            }
        }
        // 下层：白底状态文字区
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = bottomLabel,
                color = Color(0xFF757575),
                fontSize = 11.sp,
                lineHeight = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** 红包图标：金色信封 V 形开口 + 中央金色印章 */
@Composable
private fun RedPacketGlyph(bodyColor: Color, modifier: Modifier = Modifier) {
    // Shapes are drawn in order, each over the last: body, flap, then seal.
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // The corner radius is 16% of the width, about 4.8dp at the 30dp size used above.
        val r = w * 0.16f
        // 圆角矩形主体
        drawRoundRect(
            color = bodyColor,
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(r),
        )
        // 金色信封 V 形开口
        val flap = androidx.compose.ui.graphics.Path().apply {
            moveTo(0f, 0f)
            lineTo(w, 0f)
            lineTo(w, h * 0.30f)
            // The quadratic curve runs from (w, 0.30h) back to (0, 0.30h) with its control point
            // at 0.80h. Its lowest point is 0.25·0.30 + 0.5·0.80 + 0.25·0.30 = 0.55h, exactly
            // where the seal is centred.
            quadraticTo(w * 0.5f, h * 0.80f, 0f, h * 0.30f)
            close()
        }
        drawPath(flap, GlyphFlapGold)
        // 中央金色印章
        drawCircle(
            color = GlyphSealGold,
            radius = w * 0.085f,
            center = androidx.compose.ui.geometry.Offset(w * 0.5f, h * 0.55f),
        )
    }
}
