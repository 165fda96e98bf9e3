/*
 * Renders the user's group-buy voucher wallet as a Voyager screen. Content collects the StateFlows
 * of GroupBuyVoucherListScreenModel and picks a loading, error, empty or list layout, with paging
 * and refresh-on-return wired to the model. Each VoucherCard takes usability from
 * groupBuyVoucherUsable and shows the code, any transfer passphrase, and a validity line built by
 * voucherValidityLabel and voucherExpiryUrgency. Three bottom sheets can overlay the page:
 * transfer confirmation, gift claim, and the passphrase sheet, which shows a new transfer result
 * or a preview built from an existing transfer. One-shot model outputs (notice, claim success,
 * transfer result) are acknowledged through the model's consume calls once handled.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.model.GroupBuyVoucher
import com.telravo.app.api.model.GroupBuyVoucherTransferResult
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoadMoreFooter
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ticket
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.groupbuy.components.GroupBuyCoverPlaceholder
import com.telravo.app.features.groupbuy.components.GroupBuyTag

/**
 * Voyager screen for the voucher wallet; initialTab is the tab code the model starts on and
 * defaults to "10", the first entry of GroupBuyVoucherTabs.
 */
class GroupBuyVoucherListScreen(
    private val initialTab: String = "10"
) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if the screen is composed outside a Voyager Navigator, so this
        // screen must be pushed through one.
        val navigator = LocalNavigator.currentOrThrow
        // The tag includes initialTab, so screens opened with different starting tabs get separate
        // model instances rather than sharing one.
        val model = rememberScreenModel(tag = "groupbuy_vouchers:$initialTab") {
            GroupBuyVoucherListScreenModel(initialTab)
        }
        val vouchers by model.vouchers.collectAsState()
        val tab by model.tab.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val errorMessage by model.errorMessage.collectAsState()
        val transferringId by model.transferringId.collectAsState()
        val transferResult by model.transferResult.collectAsState()
        val transferPreview by model.transferPreview.collectAsState()
        val claiming by model.claiming.collectAsState()
        val claimSucceeded by model.claimSucceeded.collectAsState()
        val notice by model.notice.collectAsState()
        // These three values are UI-only state held with remember, not rememberSaveable, so they
        // reset if the composition is recreated. transferConfirm is the voucher awaiting
        // confirmation, and null means no confirm sheet.
        var transferConfirm by remember { mutableStateOf<GroupBuyVoucher?>(null) }
        var showClaim by remember { mutableStateOf(false) }
        var claimCode by remember { mutableStateOf("") }

        // Keyed on the notice text, so the effect reruns whenever the model publishes a new value.
        // Blank values are ignored, and a non-blank one is toasted once and then handed back
        // through consumeNotice.
        LaunchedEffect(notice) {
            if (notice.isNotBlank()) {
                AppToast.show(notice)
                model.consumeNotice()
            }
        }

        // Closing the claim sheet and clearing the typed passphrase happen here, driven by the
        // model's success flag. A failed claim therefore leaves the sheet open with the code
        // intact.
        LaunchedEffect(claimSucceeded) {
            if (claimSucceeded) {
                showClaim = false
                claimCode = ""
                model.consumeClaimSucceeded()
            }
        }

        // One list state is shared by the LazyColumn and GroupBuyLoadMoreEffect, which receives
        // hasMore and isLoadingMore together with model.loadMore.
        val listState = rememberLazyListState()
        GroupBuyLoadMoreEffect(listState, hasMore, isLoadingMore, model::loadMore)
        // Registers refreshSilently as the callback GroupBuyRefreshOnReturn runs. It is a
        // different path from loadFirstPage, which the error view's retry uses.
        GroupBuyRefreshOnReturn { model.refreshSilently() }

        // The Column is drawn first and the sheets after it inside this Box, so any open sheet
        // sits on top of the page.
        Box(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                GroupBuyTopBar(
                    title = "我的券包",
                    onBack = { navigator.pop() },
                    trailing = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The claim entry lives in the top bar, so a passphrase can be claimed
                            // from any tab. It only flips showClaim, and the sheet below reads
                            // that flag.
                            Text(
                                text = "领取转赠",
                                modifier = Modifier
                                    .groupBuyClickable { showClaim = true }
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                color = GroupBuyColors.accent,
                                fontSize = 13.sp
                            )
                        }
                    }
                )
                // Tab changes go straight to model.selectTab, and the highlighted tab comes from
                // the collected tab flow rather than local state.
                GroupBuyTradeTabBar(GroupBuyVoucherTabs, tab, model::selectTab)

                // Branch order matters. Full-page loading and error views appear only while the
                // list is empty, so a refresh or error after data has arrived keeps the existing
                // list on screen.
                if (isLoading && vouchers.isEmpty()) {
                    GroupBuyLoading(modifier = Modifier.weight(1f))
                } else if (errorMessage.isNotBlank() && vouchers.isEmpty()) {
                    GroupBuyEmptyView(
                        message = errorMessage,
                        icon = Iconsax.Outline.ticket,
                        actionText = "重新加载",
                        onAction = { model.loadFirstPage() },
                        modifier = Modifier.weight(1f)
                    )
                } else if (vouchers.isEmpty() && loaded) {
                    // Empty message depends on the selected tab: "30" used, "60" expired
                    GroupBuyEmptyView(
                        message = when (tab) {
                            "30" -> "还没有已使用的券"
                            "60" -> "没有已过期的券"
                            else -> "券包还是空的，去逛逛团购吧"
                        },
                        icon = Iconsax.Outline.ticket,
                        modifier = Modifier.weight(1f)
                    )
                } else if (vouchers.isNotEmpty()) {
                    // The LazyColumn takes weight(1f) inside the Column, as every other branch
                    // does, so it fills the space left under the top bar and tab bar.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Voucher ids are the item keys. Compose requires them to be unique within
                        // the list and throws on duplicates, so the model must not emit the same
                        // id twice.
                        items(vouchers, key = { it.id }) { voucher ->
                            VoucherCard(
                                voucher = voucher,
                                transferring = transferringId == voucher.id,
                                onOpen = {
                                    if (groupBuyVoucherUsable(voucher.status)) {
                                        // Only vouchers that groupBuyVoucherUsable accepts open
                                        // the QR screen. The check is repeated here even though
                                        // the card also gates its click on usability.
                                        navigator.push(GroupBuyVoucherQrScreen(voucher.id))
                                    }
                                },
                                onTransfer = { transferConfirm = voucher },
                                onShowTransferCode = {
                                    voucher.transfer?.let { transfer ->
                                        model.showTransferPreview(
                                            GroupBuyVoucherTransferResult(
                                                transfer.giftId,
                                                transfer.code,
                                                transfer.expireTime,
                                                transfer.shareText
                                            )
                                        )
                                    }
                                }
                            )
                        }
                        // The footer is appended as the last item, after every voucher row.
                        item {
                            GroupBuyLoadMoreFooter(
                                isLoadingMore = isLoadingMore,
                                hasMore = hasMore,
                                isEmpty = vouchers.isEmpty()
                            )
                        }
                    }
                } else {
                    // Reached when the list is empty, nothing is loading, there is no error and
                    // loaded is still false, for example before the first request starts. It shows
                    // the spinner instead of an empty message.
                    GroupBuyLoading(modifier = Modifier.weight(1f))
                }
            }

            // Confirming clears transferConfirm before calling requestTransfer, so the sheet
            // disappears at once. Progress then shows on the card through transferringId.
            transferConfirm?.let { voucher ->
                GroupBuyTransferConfirmSheet(
                    voucher = voucher,
                    onDismiss = { transferConfirm = null },
                    onConfirm = {
                        transferConfirm = null
                        model.requestTransfer(voucher.id)
                    }
                )
            }
            // The claim sheet reads the screen's claimCode and the model's claiming flag. Confirm
            // sends the current code to model.claimGift, and closing after success is handled by
            // the claimSucceeded effect above. When the passphrase sheet is dismissed, it consumes
            // a pending transfer result if there is one, and otherwise it clears the preview.
            if (showClaim) {
                GroupBuyGiftClaimSheet(
                    code = claimCode,
                    claiming = claiming,
                    onCodeChange = { claimCode = it },
                    onDismiss = { showClaim = false },
                    onConfirm = { model.claimGift(claimCode) }
                )
            }
            // A fresh transfer result takes precedence over a preview of an existing one
            (transferResult ?: transferPreview)?.let { result ->
                GroupBuyGiftCodeSheet(
                    result = result,
                    onDismiss = {
                        if (transferResult != null) model.consumeTransferResult() else model.dismissTransferPreview()
                    }
                )
            }
        }
    }
}

/** 团购券 Tab：可用 / 已使用 / 已过期。 */
private val GroupBuyVoucherTabs: List<GroupBuyTradeTab> = listOf(
    GroupBuyTradeTab("10", "可用"),
    GroupBuyTradeTab("30", "已使用"),
    GroupBuyTradeTab("60", "已过期"),
)

// --------------------------------------------------------------------------
// 私有组件
// --------------------------------------------------------------------------

@Composable
private fun VoucherCard(
    voucher: GroupBuyVoucher,
    transferring: Boolean,
    onOpen: () -> Unit,
    onTransfer: () -> Unit,
    onShowTransferCode: () -> Unit,
) {
    // A single card for one voucher. Usability decides whether the whole card is clickable, which
    // colours the status tag uses, whether the transfer block appears, and which action buttons
    // are shown.
    val usable = groupBuyVoucherUsable(voucher.status)
    val transfer = voucher.transfer
    val cardClick = if (usable) Modifier.groupBuyClickable(onOpen) else Modifier
    GroupBuyTradeCard(modifier = cardClick) {
        // 头部：左封面 + 右侧「名称+状态」、店名与有效期。
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(8.dp)),
            ) {
                // The placeholder is drawn first and the image on top of it at the same size.
                // Wherever the image draws nothing, for example with no cover, the placeholder
                // stays visible.
                GroupBuyCoverPlaceholder(modifier = Modifier.fillMaxSize(), iconSize = 22.dp)
                AsyncImage(
                    model = voucher.cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Title fallback chain: the voucher title, then the deal title if the title is
                // blank, then the fixed "团购券" label if both are blank.
                val title = voucher.title.ifBlank { voucher.dealTitle.ifBlank { "团购券" } }
                // 名称与状态 Tag 同一行；名称最多两行。
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        color = GroupBuyColors.TitleText,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 19.sp,
                    )
                    Spacer(Modifier.width(6.dp))
                    // groupBuyVoucherStatusText receives both the status code and the server's
                    // statusText. Tag colours switch only on usability, not on the specific
                    // status.
                    GroupBuyTag(
                        text = groupBuyVoucherStatusText(voucher.status, voucher.statusText),
                        color = if (usable) GroupBuyColors.Accent else GroupBuyColors.SubText,
                        background = if (usable) GroupBuyColors.AccentSoft else GroupBuyColors.TagBg,
                    )
                }
                // The store line and its spacer are skipped together when storeName is blank, so
                // no empty gap is left.
                if (voucher.storeName.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = voucher.storeName,
                        fontSize = 11.sp,
                        color = GroupBuyColors.SubText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // 有效期：文案 + 临期紧迫度（7 天内用 seckill 色提醒，仅可用券提示）。
                Spacer(Modifier.height(4.dp))
                // A non-blank urgency is appended after " · " and switches the line to medium
                // weight and the Seckill colour. For example, "有效期至 2024-01-10" becomes "有效期至
                // 2024-01-10 · 3天后到期".
                val urgency = voucherExpiryUrgency(voucher)
                val validity = voucherValidityLabel(voucher) +
                    if (urgency.isBlank()) "" else " · $urgency"
                Text(
                    text = validity,
                    fontSize = 10.sp,
                    fontWeight = if (urgency.isBlank()) FontWeight.Normal else FontWeight.Medium,
                    color = if (urgency.isBlank()) GroupBuyColors.HintText else GroupBuyColors.Seckill,
                )
            }
        }
        // groupBuyGroupedCode formats voucher.code for display. If the formatted result is blank,
        // the copy line falls back to voucherNo.
        Spacer(Modifier.height(8.dp))
        GroupBuyTradeDivider()
        // 券码。
        GroupBuyTradeCopyLine(
            label = "券码",
            value = groupBuyGroupedCode(voucher.code).ifBlank { voucher.voucherNo },
            toast = "券码已复制",
        )
        // 转赠中：展示领取口令。
        if (usable && transfer != null) {
            // The passphrase line appears only for usable vouchers with an active transfer, so a
            // voucher that is no longer usable hides any leftover transfer code.
            GroupBuyTradeDivider()
            GroupBuyTradeCopyLine(
                label = "领取口令",
                value = transfer.code,
                toast = "领取口令已复制",
            )
            // 转赠状态说明。
            val hint = buildString {
                append("转赠中，好友领取后自动完成")
                // With an expiry time the hint names it directly. Otherwise it gives a generic
                // note that the passphrase has a time limit.
                if (transfer.expireTime.isNotBlank()) append("；口令 ${transfer.expireTime} 前有效") else append("；口令有有效期限制")
            }
            Text(text = hint, fontSize = 10.sp, color = GroupBuyColors.Accent, lineHeight = 15.sp)
        }
        // 底部操作：
        // 可用且未转赠：转赠 + 查看券码；可用且转赠中：仅查看领取码；不可用：仅说明文案。
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The order of the when matters. An unusable voucher always gets the "cannot be used"
            // hint, even if transfer data is still attached.
            val hint = when {
                !usable -> "该券当前不可使用"
                transfer != null -> "等待好友领取"
                else -> "到店出示二维码或券码核销"
            }
            Text(
                text = hint,
                fontSize = 10.sp,
                color = GroupBuyColors.HintText,
                modifier = Modifier.weight(1f),
            )
            // The empty first branch is intentional. Unusable vouchers get no buttons, and the
            // hint on the left carries the explanation.
            if (!usable) {
                // 不可用无操作按钮（文案已在左侧说明）。
            } else if (transfer != null) {
                // While a transfer is pending, only the passphrase can be reopened. This button
                // calls onShowTransferCode, which the screen turns into a passphrase preview.
                GroupBuyTradeButton("查看领取码", onClick = onShowTransferCode)
            } else {
                // transferring is true only for the voucher whose id matches the model's
                // transferringId. That card's button shows "转赠中…" and is disabled to block a
                // second request, while other cards stay active.
                GroupBuyTradeButton(
                    text = if (transferring) "转赠中…" else "转赠",
                    onClick = onTransfer,
                    enabled = !transferring,
                )
                Spacer(Modifier.width(8.dp))
                // This button calls the same onOpen as the card click, which pushes the QR screen.
                GroupBuyTradeButton("查看券码", filled = true, onClick = onOpen)
            }
        }
    }
}

/**
 * 转赠确认弹窗：说明转赠后会生成一次性领取口令、券在领取前被锁定、
 * 口令过期后自动解锁；确认后回调 onConfirm 并关闭弹窗。
 */
@Composable
private fun GroupBuyTransferConfirmSheet(
    voucher: GroupBuyVoucher,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // dismiss is the close callback provided by AppBottomSheet. Cancel only calls dismiss, while
    // confirm calls onConfirm first and dismiss after it, so the transfer request starts before
    // the sheet closes.
    AppBottomSheet(title = "转赠给好友", onDismiss = onDismiss) { dismiss ->
        Column(modifier = Modifier.fillMaxWidth()) {
            // Uses the same title fallback chain as VoucherCard, so the sheet names the voucher
            // the way its card does.
            Text(
                text = voucher.title.ifBlank { voucher.dealTitle.ifBlank { "团购券" } },
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                color = GroupBuyColors.TitleText,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "转赠后会生成一次性领取口令，券在领取前会被锁定、不能自己使用；" +
                    "口令过期后券自动解锁。",
                fontSize = 12.sp,
                color = GroupBuyColors.SubText,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .background(GroupBuyColors.TagBg, RoundedCornerShape(22.dp))
                        .groupBuyClickable { dismiss() },
                    contentAlignment = Alignment.Center,
                ) { Text("取消", fontSize = 14.sp, color = GroupBuyColors.SubText) }
                Spacer(Modifier.width(10.dp))
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .background(GroupBuyColors.Accent, RoundedCornerShape(22.dp))
                        .groupBuyClickable { onConfirm(); dismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("确认转赠", fontSize = 14.sp, color = Color.White, fontWeight = FontWeight.Medium)
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

/** 转赠后的领取口令面板（口令 + 复制 + 分享文案）。 */
@Composable
private fun GroupBuyGiftCodeSheet(
    result: GroupBuyVoucherTransferResult,
    onDismiss: () -> Unit,
) {
    // result can be either a fresh transfer result or a preview built from voucher.transfer. Both
    // arrive here as GroupBuyVoucherTransferResult, so the sheet does not know which source it
    // came from.
    AppBottomSheet(title = "领取口令", onDismiss = onDismiss) { dismiss ->
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "把下面的口令发给好友，好友在「我的券包 - 领取转赠」输入即可领取。",
                fontSize = 12.sp,
                color = GroupBuyColors.SubText,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GroupBuyColors.TagBg, RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank code shows "口令生成中" in place of the passphrase. The copy action beside it
                // still copies result.code as it is.
                Text(
                    text = result.code.ifBlank { "口令生成中" },
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = GroupBuyColors.TitleText,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = "复制",
                    fontSize = 13.sp,
                    color = GroupBuyColors.Accent,
                    modifier = Modifier
                        .groupBuyClickable {
                            PlatformClipboard.copy(result.code)
                            AppToast.show("领取口令已复制")
                        }
                        .padding(6.dp),
                )
            }
            // The expiry line and its spacer are skipped together when expireTime is blank.
            if (result.expireTime.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text("有效期至 ${result.expireTime}", fontSize = 11.sp, color = GroupBuyColors.HintText)
            }
            // The share text, its spacer and its copy button appear only when shareText is
            // non-blank, so the sheet shrinks to the passphrase and the close button otherwise.
            if (result.shareText.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = result.shareText,
                    fontSize = 11.sp,
                    color = GroupBuyColors.SubText,
                    lineHeight = 17.sp,
                )
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .background(GroupBuyColors.TagBg, RoundedCornerShape(20.dp))
                        .groupBuyClickable {
                            PlatformClipboard.copy(result.shareText)
                            AppToast.show("分享文案已复制")
                        },
                    contentAlignment = Alignment.Center,
                ) { Text("复制分享文案", fontSize = 13.sp, color = GroupBuyColors.SubText) }
            }
            Spacer(Modifier.height(14.dp))
            // The "我知道了" button only calls dismiss. Clearing the result or preview happens through
            // the onDismiss that the screen supplied.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(GroupBuyColors.Accent, RoundedCornerShape(22.dp))
                    .groupBuyClickable { dismiss() },
                contentAlignment = Alignment.Center,
            ) {
                Text("我知道了", fontSize = 14.sp, color = Color.White, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * 领取转赠（口令 Sheet）：输入好友发来的领取口令；
 * 口令非空且不在领取中时，确认才会回调 onConfirm 并关闭。
 */
@Composable
private fun GroupBuyGiftClaimSheet(
    code: String,
    claiming: Boolean,
    onCodeChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // code and claiming are owned by the caller. This sheet only reports edits through
    // onCodeChange and never keeps its own copy of the text.
    AppBottomSheet(title = "领取转赠", onDismiss = onDismiss) { dismiss ->
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "输入好友发给你的领取口令",
                fontSize = 12.sp,
                color = GroupBuyColors.SubText,
            )
            Spacer(Modifier.height(10.dp))
            BasicTextField(
                value = code,
                onValueChange = onCodeChange,
                textStyle = TextStyle(fontSize = 16.sp, color = GroupBuyColors.TitleText),
                cursorBrush = SolidColor(GroupBuyColors.Accent),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(GroupBuyColors.TagBg, RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 14.dp)
                    .registerImeTapRegion(),
                decorationBox = { inner ->
                    if (code.isEmpty()) {
                        // The hint is drawn only while the field is completely empty, and inner()
                        // is drawn after it so the cursor and typed text sit on top. A
                        // whitespace-only entry hides the hint even though the confirm button
                        // treats it as blank.
                        Text("请输入领取口令", fontSize = 14.sp, color = GroupBuyColors.HintText)
                    }
                    inner()
                },
            )
            Spacer(Modifier.height(16.dp))
            // The button stays visible when inactive but fades to 50% alpha. The same condition, a
            // blank code or a claim in progress, also makes its click do nothing.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(
                        if (code.isBlank() || claiming) GroupBuyColors.Accent.copy(alpha = 0.5f)
                        else GroupBuyColors.Accent,
                        RoundedCornerShape(22.dp),
                    )
                    .groupBuyClickable {
                        // The guard matches the faded-button condition exactly, so repeated taps
                        // while claiming cannot start a second claim.
                        if (code.isNotBlank() && !claiming) {
                            onConfirm(); dismiss()
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (claiming) "领取中…" else "确认领取",
                    fontSize = 14.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * 有效期临期紧迫度：
 * 可用券 7 天内到期时返回提醒文案（今日到期 / N 天后到期），其余返回空串。
 */
private fun voucherExpiryUrgency(voucher: GroupBuyVoucher): String {
    // Unusable vouchers never get an urgency line, whatever their dates are.
    if (!groupBuyVoucherUsable(voucher.status)) return ""
    // validEnd takes precedence over expireTime, and the chosen value is trimmed so surrounding
    // spaces do not break the length check below.
    val end = voucher.validEnd.ifBlank { voucher.expireTime }.trim()
    if (end.isBlank()) return ""
    // 仅 yyyy-MM-dd 时按当日末计算；否则直接按时间文本解析。
    val until = if (end.length == 10) "$end 23:59:59" else end
    // If groupBuyServerMillis cannot parse the text, the function returns an empty string rather
    // than guessing a date.
    val endMillis = groupBuyServerMillis(until) ?: return ""
    // Days are rounded up. For example, 30 hours left is (108,000,000 + 86,399,999) / 86,400,000 =
    // 2, which shows "2天后到期". One hour left rounds up to 1 and shows "今日到期", and any time already
    // past returns an empty string.
    val days = (endMillis - currentTimeMillis()).let { ms ->
        if (ms <= 0) return ""
        (ms + 86_400_000L - 1) / 86_400_000L
    }
    // Exactly 7 days left (604,800,000 ms) still shows "7天后到期". One more millisecond rounds up to
    // 8 days and returns an empty string.
    return when {
        days <= 1L -> "今日到期"
        days <= 7L -> "${days}天后到期"
        else -> ""
    }
}

/**
 * Builds the plain validity text shown before any urgency suffix. Branch order decides the
 * wording: a range when both start and end exist, otherwise the end alone, then expireTime. A
 * validStart without an end is ignored, and the store-rules fallback applies when no date is
 * present.
 */
private fun voucherValidityLabel(voucher: GroupBuyVoucher): String = when {
    voucher.validStart.isNotBlank() && voucher.validEnd.isNotBlank() -> "有效期 ${voucher.validStart} 至 ${voucher.validEnd}"
    voucher.validEnd.isNotBlank() -> "有效期至 ${voucher.validEnd}"
    voucher.expireTime.isNotBlank() -> "有效期至 ${voucher.expireTime}"
    else -> "有效期以门店规则为准"
}
