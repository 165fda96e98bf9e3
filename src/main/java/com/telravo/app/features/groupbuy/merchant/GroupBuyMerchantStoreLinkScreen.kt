/*
 * Renders the group-buy merchant screen for store-to-store invitations. It reads all of its state
 * from GroupBuyMerchantStoreLinkScreenModel flows, and user actions go back to that model as
 * callbacks. Owners see three things: an invite form, a section of inbound invitations waiting for
 * their decision, and revoke controls on outbound invitations. Other roles see only their outbound
 * list. Revoking takes two steps: a first tap calls requestRevoke, and the card then shows
 * cancel/confirm buttons, which call cancelRevoke or revoke. While an action is in flight, the
 * model's actioningId marks the card whose buttons are locked.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MarkEmailUnread
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.MobileTheme
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyMerchantStoreLink
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

/**
 * 拼团商户端 — 商铺互邀：发起邀请（仅 owner）、确认收到的邀请、撤回发出的邀请。
 */
class GroupBuyMerchantStoreLinkScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model instance for this screen across recompositions.
        // Every value below is collected from its flows, so any emission recomposes Content.
        val vm = rememberScreenModel { GroupBuyMerchantStoreLinkScreenModel() }
        val role by vm.role.collectAsState()
        val target by vm.target.collectAsState()
        val inviteStoreName by vm.inviteStoreName.collectAsState()
        val remark by vm.remark.collectAsState()
        val targetHint by vm.targetHint.collectAsState()
        val submitting by vm.submitting.collectAsState()
        val outbound by vm.outbound.collectAsState()
        val inbound by vm.inbound.collectAsState()
        val loading by vm.loading.collectAsState()
        val error by vm.error.collectAsState()
        val actioningId by vm.actioningId.collectAsState()
        val confirmRevokeId by vm.confirmRevokeId.collectAsState()
        val expired by vm.expired.collectAsState()

        // Keyed on expired, so it runs again whenever the flag changes. It only navigates when the
        // flag is true, replacing this screen with the merchant login screen.
        LaunchedEffect(expired) {
            if (expired) {
                AppNavigator.replace(GroupBuyMerchantLoginScreen())
            }
        }
        val isTop = LocalIsTopScreen.current
        // Keyed on isTop, so going from false to true (for example, when a screen pushed above
        // this one is popped) calls onBecomeTop again. The call is skipped while the screen is
        // covered.
        LaunchedEffect(isTop) { if (isTop) vm.onBecomeTop() }

        // An exact, case-sensitive string match. Any other role, including an empty one, hides the
        // invite form, the inbound section and the revoke controls.
        val isOwner = role == "owner"

        Column(
            Modifier.fillMaxSize().background(GroupBuyColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GroupBuyTopBar(title = "邀请商铺", onBack = { AppNavigator.pop() })

            // The full-page spinner appears only while loading and both lists are empty. Once
            // either list has items, later reloads keep the list on screen. return@Column exits
            // the Column lambda, so the LazyColumn below is never composed in that case.
            if (loading && outbound.isEmpty() && inbound.isEmpty()) {
                GroupBuyLoading(Modifier.weight(1f))
                return@Column
            }

            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (isOwner) {
                    item {
                        InviteFormCard(
                            target = target,
                            inviteStoreName = inviteStoreName,
                            remark = remark,
                            targetHint = targetHint,
                            submitting = submitting,
                            onTargetChange = vm::onTargetChange,
                            onInviteStoreNameChange = vm::onInviteStoreNameChange,
                            onRemarkChange = vm::onRemarkChange,
                            onSubmit = { vm.submit() },
                        )
                    }
                }
                // A blank error string means there is no error. The error line sits below the form
                // and above both lists.
                if (error.isNotBlank()) {
                    item { MerchantErrorLine(error) }
                }

                if (isOwner) {
                    item {
                        GbMerchantSectionTitle(
                            title = "待我确认（${inbound.size}）",
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    // When there are no inbound invitations, one placeholder item takes the place
                    // of the item list, so the section title (showing a count of 0) is never
                    // followed by nothing.
                    if (inbound.isEmpty()) {
                        item { GroupBuyEmptyView(message = "暂无待确认邀请", icon = Icons.Outlined.MarkEmailUnread) }
                    } else {
                        // Keys carry an "in-" or "out-" prefix because LazyColumn keys must be
                        // unique across the whole list. The same id in both lists therefore does
                        // not collide.
                        items(inbound, key = { "in-${it.id}" }) { link ->
                            InboundLinkCard(
                                link = link,
                                busy = actioningId == link.id,
                                onAccept = { vm.accept(link) },
                                onReject = { vm.reject(link) },
                            )
                        }
                    }
                }

                item {
                    GbMerchantSectionTitle(
                        title = "我发出的邀请（${outbound.size}）",
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                if (outbound.isEmpty()) {
                    item { GroupBuyEmptyView(message = "暂无邀请", icon = Icons.Outlined.Send) }
                } else {
                    // busy and confirming compare single ids held by the model against this link.
                    // At most one outbound card shows the confirm row, and at most one card shows
                    // as busy, at any time.
                    items(outbound, key = { "out-${it.id}" }) { link ->
                        OutboundLinkCard(
                            link = link,
                            isOwner = isOwner,
                            busy = actioningId == link.id,
                            confirming = confirmRevokeId == link.id,
                            onRevoke = { vm.requestRevoke(link) },
                            onConfirmRevoke = { vm.revoke(link) },
                            onCancelRevoke = { vm.cancelRevoke() },
                        )
                    }
                }
                // A static explanatory caption that is always the last item, whatever the role or
                // list contents.
                item {
                    Text(
                        text = "只可跨商队互为邀请；双方接受后，可为本店拉起的拼团添加对方为附加核销方（在管理成员里操作）。权限与记录均在本商队内隔离，他队不可见。",
                        style = MobileTheme.typography.captionTiny,
                        color = MobileTheme.colors.textSecondary,
                    )
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// 邀请表单
// ---------------------------------------------------------------------------

@Composable
internal fun InviteFormCard(
    target: String,
    inviteStoreName: String,
    remark: String,
    targetHint: String,
    submitting: Boolean,
    onTargetChange: (String) -> Unit,
    onInviteStoreNameChange: (String) -> Unit,
    onRemarkChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    // Stateless: every field value and edit is supplied by the caller, so typing only updates text
    // after the model emits the new value.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "邀请商铺（连锁通用券）",
            color = GroupBuyColors.titleText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "邀请后两家商铺即成为连锁：顾客在任一连锁商铺购买的团购券，都可以在连锁的其他商铺核销使用。订单、资金与结算仍分别归各家商铺。",
            color = GroupBuyColors.subText,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        Text(
            "手机号 / 荟音号与对方店铺名称需同时填写正确，名称对不上会被拒绝，避免误邀请。",
            color = GroupBuyColors.accent,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        MerchantFormRow("邀请对象") {
            MerchantField(
                value = target,
                onValueChange = onTargetChange,
                placeholder = "手机号 / 荟音号",
                keyboardType = KeyboardType.Text,
            )
        }
        // The hint row is shown only when the hint is non-blank, and is indented by a fixed 86dp.
        if (targetHint.isNotBlank()) {
            Text(
                targetHint,
                color = GroupBuyColors.accent,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 86.dp),
            )
        }
        MerchantFormRow("邀请店铺名称") {
            MerchantField(
                value = inviteStoreName,
                onValueChange = onInviteStoreNameChange,
                placeholder = "必填，需与对方店铺名称一致，最多 128 字",
                maxLines = 1,
            )
        }
        MerchantFormRow("备注") {
            MerchantField(
                value = remark,
                onValueChange = onRemarkChange,
                placeholder = "选填，最多 255 字",
                maxLines = 2,
            )
        }
        Spacer(Modifier.height(2.dp))
        // Enabled only when both the target and the store name contain non-whitespace text and no
        // submission is running. The remark is optional. For example, target "  " makes isNotBlank
        // false, so the button stays disabled. submitting also drives the button's loading state.
        MerchantPrimaryButton(
            text = "发送邀请",
            loading = submitting,
            enabled = target.isNotBlank() && inviteStoreName.isNotBlank() && !submitting,
            onClick = onSubmit,
        )
    }
}

/**
 * Shows one invitation received from another merchant, with a fixed pending pill and reject/accept
 * buttons. The caller decides whether this link is busy.
 */
@Composable
internal fun InboundLinkCard(
    link: GroupBuyMerchantStoreLink,
    busy: Boolean,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back to a generic merchant label when the requester name is blank. The name is
            // truncated to one line and takes the space left beside the pill.
            Text(
                link.requesterMerchantName.ifBlank { "团购商家" },
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            GbMerchantStatusPill("待确认", GroupBuyColors.star)
        }
        GbMerchantInfoRow(label = "邀请商铺", value = link.displayStoreName)
        GbMerchantInfoRow(label = "店铺码", value = link.targetStoreCode)
        // The remark row appears only when there is a remark. The time rows are always shown and
        // formatted through gbMerchantTimeText.
        if (link.remark.isNotBlank()) {
            GbMerchantInfoRow(label = "对方备注", value = link.remark)
        }
        GbMerchantInfoRow(label = "发起时间", value = link.createTime.gbMerchantTimeText())
        GbMerchantInfoRow(label = "有效期至", value = link.expireTime.gbMerchantTimeText())
        // Both buttons are disabled while this link is busy, and only the accept button switches
        // its label to the in-progress text.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SmallActionButton(
                text = "拒绝",
                enabled = !busy,
                accent = false,
                onClick = onReject,
                modifier = Modifier.weight(1f),
            )
            SmallActionButton(
                text = if (busy) "处理中…" else "接受邀请",
                enabled = !busy,
                accent = true,
                onClick = onAccept,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Shows one invitation this store sent. The caller passes isOwner, busy and confirming, and this
 * card chooses the status color, the extra rows and which revoke controls to show.
 */
@Composable
internal fun OutboundLinkCard(
    link: GroupBuyMerchantStoreLink,
    isOwner: Boolean,
    busy: Boolean,
    confirming: Boolean,
    onRevoke: () -> Unit,
    onConfirmRevoke: () -> Unit,
    onCancelRevoke: () -> Unit,
) {
    // status is mapped to a pill color: 10 and 20 each get their own color, 30 and 40 share the
    // accent, and any other value falls back to the hint color. The label itself comes from
    // link.statusLabel, not from this mapping.
    val statusColor = when (link.status) {
        10 -> GroupBuyColors.star
        20 -> Color(0xFF16A34A)
        30,
        40 -> GroupBuyColors.accent
        else -> GroupBuyColors.hintText
    }
    // 待确认（10）与已绑定（20）的邀请可撤销 / 解除绑定
    val canRevoke = link.status == 10 ||
        link.status == 20
    // canRevoke (status 10 or 20) combines with isOwner further down, so cards with any other
    // status never show revoke controls.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                link.targetMerchantName.ifBlank { "目标商家" },
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            GbMerchantStatusPill(link.statusLabel, statusColor)
        }
        GbMerchantInfoRow(label = "邀请商铺", value = link.displayStoreName)
        GbMerchantInfoRow(label = "店铺码", value = link.targetStoreCode)
        if (link.remark.isNotBlank()) {
            GbMerchantInfoRow(label = "备注", value = link.remark)
        }
        GbMerchantInfoRow(label = "发起时间", value = link.createTime.gbMerchantTimeText())
        // The expiry time is listed only for status 10. Cards with other statuses show just the
        // creation time.
        if (link.status == 10) {
            GbMerchantInfoRow(label = "有效期至", value = link.expireTime.gbMerchantTimeText())
        }
        // 已绑定且可切换时，提示到「切换店铺」切换
        if (link.status == 20 && link.canSwitch) {
            // Shown only when status is 20 and canSwitch is true. It uses the same fixed color as
            // the status-20 pill.
            Text(
                "已绑定为连锁商铺，可到「切换店铺」切换到该店铺（团购券通用）",
                color = Color(0xFF16A34A),
                fontSize = 11.sp,
            )
        }
        // Owners with a revocable card get either the confirm row or a single text link. The
        // confirming flag decides which, so the first tap only calls onRevoke, and revoke runs
        // from the second button.
        if (isOwner && canRevoke) {
            if (confirming) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel is also disabled while busy, so the confirm row cannot be dismissed
                    // during a running revoke.
                    SmallActionButton(
                        text = "取消",
                        enabled = !busy,
                        accent = false,
                        onClick = onCancelRevoke,
                        modifier = Modifier.weight(1f),
                    )
                    SmallActionButton(
                        text = when {
                            // busy is checked first, so the in-progress label overrides the
                            // status-specific confirm text. For example, busy with status 20 shows
                            // the in-progress text, not the unbind text.
                            busy -> "处理中…"
                            link.status == 20 -> "确认解除绑定"
                            else -> "确认撤销"
                        },
                        enabled = !busy,
                        accent = true,
                        onClick = onConfirmRevoke,
                        modifier = Modifier.weight(1f),
                    )
                }
            } else {
                // Status 20 gets the unbind wording. Status 10, the only other status that reaches
                // here, gets the revoke-invitation wording.
                val revokeLabel = if (link.status == 20) "解除绑定" else "撤销邀请"
                Text(
                    revokeLabel,
                    color = GroupBuyColors.accent,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .align(Alignment.End)
                        .groupBuyClickable(onClick = onRevoke)
                        .padding(horizontal = 2.dp, vertical = 4.dp),
                )
            }
        }
    }
}

/**
 * A pill-shaped button. When it is disabled, no click modifier is attached at all, so taps do
 * nothing instead of being handled and ignored.
 */
@Composable
private fun SmallActionButton(
    text: String,
    enabled: Boolean,
    accent: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // then(Modifier) adds nothing, which keeps the modifier chain the same apart from the optional
    // click handler.
    Box(
        modifier = modifier
            .height(36.dp)
            .background(
                if (accent) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                RoundedCornerShape(18.dp),
            )
            .then(if (enabled) Modifier.groupBuyClickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = when {
                !enabled -> GroupBuyColors.hintText
                accent -> GroupBuyColors.accent
                else -> GroupBuyColors.subText
            },
            fontSize = 13.sp,
        )
    }
}

/**
 * A centered card with muted text for an empty state. It takes no icon and no click action.
 */
@Composable
internal fun EmptyHint(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(vertical = 22.dp, horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = GroupBuyColors.hintText,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
