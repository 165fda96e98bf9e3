/*
 * Shows a group's unclaimed red packets and lets the user claim them one at a time or, for admins
 * and owners, all at once. Content() keeps all screen state in remembered Compose state. One
 * effect keyed on groupId loads the user's member role, and another keyed on retryCount loads the
 * list; every retry and every successful claim bumps retryCount so the list reloads. The private
 * composables below hold no state of their own and receive values and callbacks from Content(),
 * which owns the selection, the in-flight flags and the claim-all result. Failures show up as
 * toasts or as an inline retry prompt.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import com.telravo.app.core.navigation.AppNavigator
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.GroupApi
import com.telravo.app.api.RedPacketApi
import com.telravo.app.api.model.ClaimAllData
import com.telravo.app.api.model.UnclaimedRedPacket
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.AppToast

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.infoCircle

import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

/**
 * 群未领取红包 — 页面
 *
 * 功能：
 * - 顶部：未领取红包数量与总金额
 * - 管理员/群主：可"一键领取全部"
 * - 列表：未领取红包，点击弹出领取弹窗
 */
internal class GroupUnclaimedRedPacketScreen(
    internal val groupId: String,
) : Screen {

    /**
     * All screen state lives in remember blocks inside Content, so the local helper functions
     * declared below read and write it directly.
     */
    @Composable
    override fun Content() {
        // This scope is tied to the composition, so claim coroutines launched from it are
        // cancelled when the screen leaves; that is why the claim handlers rethrow
        // CancellationException.
        val scope = rememberCoroutineScope()

        // ── 权限 ──
        var isAdminOrOwner by remember { mutableStateOf(false) }
        // Stays false until the role request finishes, whether it succeeds or fails; the
        // empty-state branch waits on it.
        var roleLoaded by remember { mutableStateOf(false) }

        // ── 列表数据 ──
        var packets by remember { mutableStateOf<List<UnclaimedRedPacket>>(emptyList()) }
        var isLoading by remember { mutableStateOf(true) }
        var loadError by remember { mutableStateOf(false) }
        // The count comes from the server's total field, while totalAmount is summed from the
        // returned list, so the two describe different sets whenever total differs from the list
        // size.
        var total by remember { mutableStateOf(0) }
        var totalAmount by remember { mutableStateOf(0.0) }

        // ── 一键领取状态 ──
        var isClaimingAll by remember { mutableStateOf(false) }
        // Kept after the overlay is dismissed so AnimatedVisibility still has content to animate
        // out; only showClaimResult toggles visibility.
        var claimAllResult by remember { mutableStateOf<ClaimAllData?>(null) }
        var showClaimResult by remember { mutableStateOf(false) }

        // ── 单个红包领取弹窗 ──
        var selectedPacket by remember { mutableStateOf<UnclaimedRedPacket?>(null) }
        // Id of the packet whose claim request is in flight, or null when idle; while it matches,
        // the dialog shows a spinner and refuses dismissal.
        var selectedPacketId by remember { mutableStateOf<String?>(null) }

        // ── 重试 ──
        var retryCount by remember { mutableStateOf(0) }
        // Read once and remembered; the role lookup matches each member's userId against it.
        val currentUserId = remember { AccountManager.getCurrentServerUserId() }

        // ── 加载群成员角色 ──
        LaunchedEffect(groupId) {
            try {
                val memberList = GroupApi.getMemberList(groupId)
                // If the current user is not in the member list, member is null and the user is
                // treated as an ordinary member.
                val member = memberList.find { it.userId == currentUserId }
                val type = member?.memberType?.lowercase() ?: ""
                // Any of these four role strings, compared after lowercasing, grants claim-all;
                // for example "Owner" becomes "owner" and matches.
                isAdminOrOwner = type in listOf("owner", "master", "admin", "manager")
            } catch (e: Exception) {
                // A failed lookup leaves isAdminOrOwner false, which hides the claim-all button,
                // and is only logged in debug builds.
                if (AppConfig.App.debug) {
                    println("🟡 [UnclaimedRedPacket] " + "加载角色失败: ${e.message}")
                }
            }
            // Set outside the try so that a failed role lookup still lets the empty state appear.
            roleLoaded = true
        }

        // ── 加载未领取列表 ──
        LaunchedEffect(retryCount) {
            // Keyed on retryCount: the first run happens on entering composition with 0, and each
            // increment cancels any running load and starts a fresh one.
            isLoading = true
            loadError = false
            try {
                // The false argument is passed through unchanged; a null result counts as a load
                // error, the same as a thrown exception.
                val data = RedPacketApi.getUnclaimed(groupId, false)
                if (data != null) {
                    packets = data.list
                    total = data.total
                    // Example: two packets of 5.0 and 3.5 give a header amount of 8.5.
                    totalAmount = data.list.sumOf { it.totalAmount }
                } else {
                    loadError = true
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [UnclaimedRedPacket] " + "加载失败: ${e.message}")
                }
                loadError = true
            }
            // Cleared after both success and failure so the when block moves on to the list or the
            // error view.
            isLoading = false
        }

        // Retry works by changing the effect key rather than calling the API directly, so a new
        // load from this path replaces any running one.
        fun loadData() { retryCount++ }

        // ────────────────────
        // 一键领取全部（仅管理员/群主，且不在领取中）
        // ────────────────────
        fun claimAll() {
            // Rejects a second tap while a request is running, and rejects non-admins, even though
            // the header already disables or hides the button.
            if (isClaimingAll || !isAdminOrOwner) return
            scope.launch {
                isClaimingAll = true
                try {
                    val result = RedPacketApi.claimAllUnclaimed(groupId)
                    if (result != null) {
                        claimAllResult = result
                        // Setting both result and flag makes the overlay's visibility condition
                        // true.
                        showClaimResult = true
                        // 领取后刷新列表
                        retryCount++
                    } else {
                        AppToast.showError("一键领取失败，请稍后重试")
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that leaving the screen cancels the coroutine instead of showing
                    // a failure toast.
                    throw e
                } catch (_: Exception) {
                    AppToast.showError("一键领取失败")
                }
                // Reached after success, a null result or an ordinary failure, which re-enables
                // the button.
                isClaimingAll = false
            }
        }

        // ────────────────────
        // 单个红包领取
        // ────────────────────
        fun claimSinglePacket(packet: UnclaimedRedPacket) {
            // The API takes a Long, so a non-numeric id such as "abc" is rejected here: the dialog
            // is closed and no request is sent.
            val redPacketId = packet.id.toLongOrNull()
            if (redPacketId == null) {
                AppToast.show("红包数据异常")
                selectedPacket = null
                return
            }
            scope.launch {
                // Marks this packet as claiming; the dialog compares it with packet.id to show the
                // spinner and block dismissal.
                selectedPacketId = packet.id
                try {
                    val result = RedPacketApi.claimRedPacket(redPacketId)
                    if (result != null) {
                        AppToast.showSuccess("领取成功")
                        // A successful claim reloads the list from the server through the retry
                        // key.
                        retryCount++
                    } else {
                        AppToast.showError("领取失败")
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    AppToast.showError("领取失败")
                }
                // Cleared on every outcome except cancellation, so the dialog closes whether the
                // claim succeeded or failed.
                selectedPacketId = null
                selectedPacket = null
            }
        }

        // ────────────────────
        // UI
        // ────────────────────
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground),
        ) {
            // The header sits outside the when block, so it stays visible during loading and
            // errors and shows placeholders instead.
            Column(modifier = Modifier.fillMaxSize()) {
                UnclaimedHeader(
                    totalCount = total,
                    totalAmount = totalAmount,
                    isLoading = isLoading,
                    isAdminOrOwner = isAdminOrOwner,
                    isClaimingAll = isClaimingAll,
                    hasPackets = packets.isNotEmpty(),
                    onClaimAll = ::claimAll,
                )
                Spacer(modifier = Modifier.height(12.dp))

                // Order matters: loading wins over error, error over empty, and only then comes
                // the list; each branch takes the remaining height with weight(1f).
                when {
                    isLoading -> {
                        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFFE8453C))
                        }
                    }
                    loadError -> {
                        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(imageVector = Iconsax.Outline.infoCircle, contentDescription = null, modifier = Modifier.size(48.dp), tint = SettingsTheme.Text.tertiary.copy(alpha = 0.5f))
                                Spacer(modifier = Modifier.height(12.dp))
                                Text(text = "加载失败", color = SettingsTheme.Text.tertiary, fontSize = 14.sp)
                                Spacer(modifier = Modifier.height(8.dp))
                                // Tapping re-runs the list effect through loadData.
                                Text(
                                    text = "点击重试",
                                    modifier = Modifier.clickable(onClick = ::loadData),
                                    color = Color(0xFFE8453C), fontSize = 14.sp, fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                    // The empty state waits for roleLoaded; until then an empty list that is not
                    // loading falls through to the else branch, which renders an empty LazyColumn.
                    packets.isEmpty() && roleLoaded -> {
                        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                            EmptyState()
                        }
                    }
                    else -> {
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Packet ids are the item keys, so ids must be unique within the list
                            // or LazyColumn throws. Tapping a card only selects it; the claim
                            // starts from the dialog.
                            items(
                                items = packets,
                                key = { it.id },
                            ) { packet ->
                                PacketCard(
                                    packet = packet,
                                    onClick = { selectedPacket = packet },
                                )
                            }

                            // The footer count uses packets.size, the local list length, which can
                            // differ from the header's server total.
                            if (packets.isNotEmpty()) {
                                item {
                                    Box(
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            text = "— 共 ${packets.size} 个可领取红包 —",
                                            color = SettingsTheme.Text.tertiary,
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // ── 一键领取结果浮层 ──
            AnimatedVisibility(
                visible = showClaimResult && claimAllResult != null,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(animationSpec = tween(200)) +
                    expandVertically(animationSpec = tween(250)),
                exit = fadeOut(animationSpec = tween(150)) +
                    shrinkVertically(animationSpec = tween(200)),
            ) {
                // Reads the retained result, so the card keeps its content while the exit
                // animation runs after dismissal.
                claimAllResult?.let { result ->
                    ClaimResultOverlay(
                        result = result,
                        onDismiss = { showClaimResult = false },
                    )
                }
            }

            // ── 单个红包领取弹窗 ──
            selectedPacket?.let { packet ->
                ClaimRedPacketDialog(
                    packet = packet,
                    isClaiming = selectedPacketId == packet.id,
                    onDismiss = { if (selectedPacketId == null) selectedPacket = null },
                    onClaim = { claimSinglePacket(packet) },
                )
            }
        }
    }
}

/**
 * Shared by the header, the cards and the dialogs; the loading spinner and retry link in Content
 * write the same colour value inline.
 */
private val RedPacketRed = Color(0xFFE8453C)
private val RedPacketGold = Color(0xFFFFD66B)

/** 顶部：红色标题栏、未领取个数与总金额；管理员/群主另有"一键领取全部" */
@Composable
private fun UnclaimedHeader(
    totalCount: Int,
    totalAmount: Double,
    isLoading: Boolean,
    isAdminOrOwner: Boolean,
    isClaimingAll: Boolean,
    hasPackets: Boolean,
    onClaimAll: () -> Unit,
) {
    // statusBarsPadding lets the red background extend behind the status bar while the title row
    // stays below it.
    Column(
        Modifier.fillMaxWidth().background(RedPacketRed).statusBarsPadding().padding(bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                `ComposableSingletons_GroupUnclaimedRedPacketScreenKt`.backIcon()
            }
            Text("未领取红包", Modifier.weight(1f), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // Same width as the back button, so the weighted title is centred on the screen rather
            // than in the leftover space.
            Spacer(Modifier.width(40.dp))
        }
        // Shows placeholders while loading, so old totals are hidden during a reload such as the
        // one after claim-all.
        Text(if (isLoading) "--" else "¥${formatYuanAmount(totalAmount)}", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(if (isLoading) "加载中…" else "共 $totalCount 个未领取红包", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        // Non-admins get no button at all, not a disabled one; isAdminOrOwner stays false until
        // the role request succeeds.
        if (isAdminOrOwner) {
            // 没有红包或正在领取时按钮置灰
            val enabled = hasPackets && !isClaimingAll
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier.height(36.dp).clip(RoundedCornerShape(18.dp))
                    .background(if (enabled) RedPacketGold else Color.White.copy(alpha = 0.4f))
                    .clickable(enabled = enabled, onClick = onClaimAll).padding(horizontal = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label follows isClaimingAll while the colours follow enabled, so an empty
                // list gives a grey button with the white "claim all" label.
                Text(if (isClaimingAll) "领取中…" else "一键领取全部", color = if (enabled) RedPacketRed else Color.White,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** 列表中的一个未领取红包 */
@Composable
internal fun PacketCard(packet: UnclaimedRedPacket, onClick: () -> Unit) {
    // Clip comes before background and clickable so that both the fill and the ripple follow the
    // rounded corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground)
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(RedPacketRed), contentAlignment = Alignment.Center) {
            Text("红包", color = RedPacketGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("¥${formatYuanAmount(packet.totalAmount)}", color = SettingsTheme.Text.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text("剩余 ${packet.remainingCount} 个", color = SettingsTheme.Text.tertiary, fontSize = 12.sp)
        }
        // The row stays clickable whichever label is shown; only the text and its colour change
        // with claimedByMe.
        Text(if (packet.claimedByMe) "已领取" else "领取", color = if (packet.claimedByMe) SettingsTheme.Text.tertiary else RedPacketRed,
            fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/** 一键领取结果：领到的个数与总金额 */
@Composable
private fun ClaimResultOverlay(result: ClaimAllData, onDismiss: () -> Unit) {
    // The overlay has no scrim of its own; the caller's align modifier centres it over the page,
    // and it closes only through its button.
    Column(
        Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(20.dp)).background(Color.White).padding(horizontal = 28.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("领取成功", color = SettingsTheme.Text.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("¥${formatYuanAmount(result.totalAmount)}", color = RedPacketRed, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("共领取 ${result.claimedCount} 个红包", color = SettingsTheme.Text.secondary, fontSize = 14.sp)
        Spacer(Modifier.height(20.dp))
        // This button is the overlay's only way to close; onDismiss hides it without clearing the
        // stored result.
        Box(
            Modifier.fillMaxWidth().height(42.dp).clip(RoundedCornerShape(21.dp)).background(RedPacketRed).clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Text("知道了", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 单个红包的领取弹窗；领取中显示转圈，点遮罩由调用方决定是否关闭 */
@Composable
private fun ClaimRedPacketDialog(packet: UnclaimedRedPacket, isClaiming: Boolean, onDismiss: () -> Unit, onClaim: () -> Unit) {
    // The full-screen scrim calls onDismiss on any tap outside the card; the caller ignores that
    // call while a claim is in flight.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The empty clickable swallows taps on the card so they do not reach the scrim and close
        // the dialog; a null indication means no ripple is drawn.
        Column(
            Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(20.dp)).background(RedPacketRed)
                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {}
                .padding(horizontal = 28.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("群红包", color = RedPacketGold, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            Text("¥${formatYuanAmount(packet.totalAmount)}", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("剩余 ${packet.remainingCount} 个", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
            Spacer(Modifier.height(24.dp))
            // Disabled while isClaiming is true, so further taps start no new claim for this
            // packet until the current one ends.
            Box(
                Modifier.size(72.dp).clip(CircleShape).background(RedPacketGold).clickable(enabled = !isClaiming, onClick = onClaim),
                contentAlignment = Alignment.Center,
            ) {
                if (isClaiming) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = RedPacketRed, strokeWidth = 2.5.dp)
                } else {
                    Text("开", color = RedPacketRed, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
