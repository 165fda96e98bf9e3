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
import com.telravo.app.features.groupbuy.components.GroupBuyEmpty
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine

/**
 * 拼团商户端 — 商铺互邀：发起邀请（仅 owner）、确认收到的邀请、撤回发出的邀请。
 */
class GroupBuyMerchantStoreLinkScreen : Screen {

    @Composable
    override fun Content() {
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

        // This re-runs whenever expired changes. replace swaps out this screen, so going back
        // after the session expires does not reach it again.
        LaunchedEffect(expired) {
            if (expired) {
                AppNavigator.replace(GroupBuyMerchantLoginScreen())
            }
        }
        val isTop = LocalIsTopScreen.current
        // This fires on every change to true, so it runs on first display and again each time the
        // screen returns to the top.
        LaunchedEffect(isTop) { if (isTop) vm.onBecomeTop() }

        // Only the exact string "owner" counts. Any other role, including an empty one, hides the
        // invite form and the inbound section but still lists outbound invites.
        val isOwner = role == "owner"

        Column(
            Modifier.fillMaxSize().background(GroupBuyColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GroupBuyTopBar(title = "邀请商铺", onBack = { AppNavigator.pop() })

            // The full-screen loader shows only while both lists are empty, so later reloads keep
            // the current lists on screen. Returning from the Column skips the list entirely.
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
                // A blank error string means no error. Otherwise the message sits below the form,
                // or at the top when the form is hidden.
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
                    if (inbound.isEmpty()) {
                        item { GroupBuyEmpty(icon = Icons.Outlined.MarkEmailUnread, title = "暂无待确认邀请") }
                    } else {
                        // The keys carry an "in-" or "out-" prefix so an id found in both lists
                        // cannot clash, since LazyColumn needs unique keys.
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
                    item { GroupBuyEmpty(icon = Icons.Outlined.Send, title = "暂无邀请") }
                } else {
                    // The "out-" prefix keeps these keys apart from the inbound ones. Each id must
                    // still be unique within outbound.
                    items(outbound, key = { "out-${it.id}" }) { link ->
                        OutboundLinkCard(
                            link = link,
                            isOwner = isOwner,
                            busy = actioningId == link.id,
                            confirming = confirmRevokeId == link.id,
                            onRequestRevoke = { vm.requestRevoke(link) },
                            onConfirmRevoke = { vm.revoke(link) },
                            onCancelRevoke = { vm.cancelRevoke() },
                        )
                    }
                }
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
