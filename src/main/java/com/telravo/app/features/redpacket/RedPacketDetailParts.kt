/*
 * Parts of the red-packet detail pages (RedPacketDetailScreen for single chats,
 * RedPacketDetailGroupV2Screen for groups): top bar, loading / error / empty states and the detail
 * body with the sender header, the amount the current user got and the list of receivers.
 */
package com.telravo.app.features.redpacket

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.RedPacketDetail
import com.telravo.app.api.model.RedPacketReceiver

/**
 * PageBg points the detail pages at the shared PageBackground color, and it is internal so both
 * detail screens in this package can use it.
 */
internal val PageBg = PageBackground
private val RedTop = Color(0xFFFA3C3C)
private val Muted = Color(0xFF9CA3AF)

/**
 * The bar has a red fill behind the status bar, then a fixed 48dp row. Only the back glyph is
 * tappable, and it calls onBack.
 */
@Composable
internal fun TopBar(onBack: () -> Unit) {
    Box(Modifier.fillMaxWidth().background(RedTop).statusBarsPadding().height(48.dp)) {
        Text("‹", fontSize = 26.sp, color = Color.White, modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = onBack).padding(horizontal = 16.dp))
        Text("红包详情", fontSize = 16.sp, color = Color.White, modifier = Modifier.align(Alignment.Center))
    }
}

@Composable
internal fun LoadingState() {
    // The spinner sits 120dp below the top, not centered vertically, so it lines up with where
    // ErrorState and EmptyView place their text.
    Box(Modifier.fillMaxWidth().padding(top = 120.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.5.dp, color = RedTop)
    }
}

@Composable
internal fun ErrorState(onRetry: () -> Unit) {
    // The retry pill uses the same 120dp top offset as LoadingState, so switching between loading
    // and error does not shift the layout.
    Column(Modifier.fillMaxWidth().padding(top = 120.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("加载失败", fontSize = 15.sp, color = Muted)
        Spacer(Modifier.height(12.dp))
        // Order matters here: clip comes before background so the red fill and the click ripple
        // follow the 18dp rounding. Padding comes after clickable, so the padded area also counts
        // as the tap target.
        Text(
            "重试",
            fontSize = 15.sp,
            color = Color.White,
            modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(RedTop).clickable(onClick = onRetry).padding(horizontal = 24.dp, vertical = 8.dp),
        )
    }
}

@Composable
internal fun LoadingView() {
    // There is no TopBar while loading, so the page offers no back button until the load ends.
    Box(Modifier.fillMaxSize().background(PageBg)) { LoadingState() }
}

@Composable
internal fun ErrorView(message: String, onBack: () -> Unit, onRetry: () -> Unit) {
    // The caller's message sits 80dp under the TopBar, and ErrorState then adds its own 120dp
    // offset below the message.
    Column(Modifier.fillMaxSize().background(PageBg)) {
        TopBar(onBack)
        Text(message, fontSize = 14.sp, color = Muted, modifier = Modifier.fillMaxWidth().padding(top = 80.dp, start = 24.dp, end = 24.dp))
        ErrorState(onRetry)
    }
}

@Composable
internal fun EmptyView(onBack: () -> Unit, onRetry: () -> Unit) {
    Column(Modifier.fillMaxSize().background(PageBg)) {
        TopBar(onBack)
        // Shown when the detail has no receivers yet. The refresh link below reuses onRetry.
        Text("还没有人领取", fontSize = 15.sp, color = Muted, modifier = Modifier.fillMaxWidth().padding(top = 120.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Padding after clickable adds 8dp of tappable space on each side of the short label.
            Text("刷新", fontSize = 14.sp, color = RedTop, modifier = Modifier.clickable(onClick = onRetry).padding(8.dp))
        }
    }
}

/** 单聊红包详情：发送人、祝福语、我领到的金额；未领取时显示「拆红包」。 */
@Composable
internal fun DetailContent(detail: RedPacketDetail, currentUserId: String, isGrabbing: Boolean, onGrab: () -> Unit) {
    // Receiver ids are compared through toString, so a numeric userId 42 matches currentUserId
    // "42".
    val mine = detail.receivers.firstOrNull { it.userId.toString() == currentUserId }
    // The grab button appears only if all three hold: the user has no receiver entry, is not the
    // sender, and status equals 0. For example, the sender opening their own packet gets false.
    val canGrab = mine == null && detail.senderId.toString() != currentUserId && detail.status == 0
    DetailBody(detail, mine) {
        if (canGrab) {
            // The button is disabled while isGrabbing so repeated taps do not fire onGrab again.
            // The spinner replaces the glyph for that time.
            Box(
                Modifier.size(72.dp).clip(CircleShape).background(Color(0xFFF6C35B)).clickable(enabled = !isGrabbing, onClick = onGrab),
                contentAlignment = Alignment.Center,
            ) {
                if (isGrabbing) CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp, color = RedTop)
                else Text("開", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Color(0xFF7A3E00))
            }
        }
    }
}

/** 群红包详情：头部 + 领取进度 + 领取列表（手气最佳标记）。 */
@Composable
internal fun DetailContentView(detail: RedPacketDetail, currentUserId: String, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(PageBg)) {
        TopBar(onBack)
        // The group variant computes mine the same way, but its action slot is empty, so no grab
        // button is ever drawn here.
        DetailBody(detail, detail.receivers.firstOrNull { it.userId.toString() == currentUserId }) {}
    }
}

@Composable
private fun DetailBody(detail: RedPacketDetail, mine: RedPacketReceiver?, action: @Composable () -> Unit) {
    // The first lazy item holds the header card and the summary line, followed by one row per
    // receiver.
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Column(Modifier.fillMaxWidth().background(Color.White).padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(detail.senderAvatar, null, contentScale = ContentScale.Crop, modifier = Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)))
                    Spacer(Modifier.width(8.dp))
                    Text("${detail.senderNickname}的红包", fontSize = 16.sp, fontWeight = FontWeight.Medium, color = InkDark)
                }
                Spacer(Modifier.height(6.dp))
                Text(detail.blessing, fontSize = 14.sp, color = Muted)
                // The amount appears only when the current user received a share. "%.2f" uses the
                // default locale, so 3.5 shows as "3.50 元", or "3,50 元" in comma-decimal locales.
                if (mine != null) {
                    Spacer(Modifier.height(16.dp))
                    Text("%.2f 元".format(mine.amount), fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Color(0xFFC8962E))
                }
                Spacer(Modifier.height(12.dp))
                // The caller's action content (the grab button in DetailContent) goes under the
                // amount and above the summary line.
                action()
            }
            // For example, receivedCount 2, count 5 and totalAmount 10.0 render as "已领取 2/5 个，共
            // 10.00 元".
            Text(
                "已领取 ${detail.receivedCount}/${detail.count} 个，共 %.2f 元".format(detail.totalAmount),
                fontSize = 13.sp,
                color = Muted,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
        // LazyColumn keys must be unique, so receivers may not contain the same userId twice.
        items(detail.receivers, key = { it.userId }) { r ->
            Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(r.avatar, null, contentScale = ContentScale.Crop, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFFE5E7EB)))
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the name and time column all the leftover width, which pushes
                // the amount column to the end.
                Column(Modifier.weight(1f)) {
                    Text(r.nickname, fontSize = 15.sp, color = InkDark)
                    Text(r.createdAt, fontSize = 12.sp, color = Muted)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("%.2f 元".format(r.amount), fontSize = 15.sp, color = InkDark)
                    // The best-luck tag is hidden when count is 1, even if that receiver is
                    // flagged isBest.
                    if (r.isBest && detail.count > 1) Text("手气最佳", fontSize = 11.sp, color = Color(0xFFF59E0B))
                }
            }
        }
    }
}
