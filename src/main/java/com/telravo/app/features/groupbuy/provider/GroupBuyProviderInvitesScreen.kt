/*
 * Shows a two-tab screen of invite codes and merchant binding records, driven by
 * GroupBuyProviderInvitesScreenModel, whose state flows are collected in Content and passed down
 * to stateless cards. Taps on cards and buttons call back into the model (setTab, revoke, confirm,
 * reject, create, clearCreatedCode), and the model's actingId marks the one item whose request is
 * in flight. A local flag opens the create-invite sheet, a non-blank createdCode shows a result
 * banner over the list, and a true expired flag swaps the screen for the provider login screen.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.model.GroupBuyProviderBinding
import com.telravo.app.api.model.GroupBuyProviderInvite
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import androidx.compose.ui.graphics.Color
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.groupbuy.merchant.GbMerchantCard
import com.telravo.app.features.groupbuy.merchant.GbMerchantInfoRow
import com.telravo.app.features.groupbuy.merchant.GbMerchantSectionTitle
import com.telravo.app.features.groupbuy.merchant.GbMerchantStatusPill
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow

/** 拓展绑定：邀请码管理与商家绑定记录审核。 */
class GroupBuyProviderInvitesScreen : Screen {
    /**
     * Every flow is read at the top of Content, so a change in any of them recomposes this whole
     * function, and the cards below are rebuilt from the new values.
     */
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model instance for this screen while it stays in the
        // Voyager navigator, so the tab, the lists and the busy state survive recomposition.
        val model = rememberScreenModel { GroupBuyProviderInvitesScreenModel() }
        val tab by model.tab.collectAsState()
        val loading by model.loading.collectAsState()
        val invites by model.invites.collectAsState()
        val bindings by model.bindings.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()
        val creating by model.creating.collectAsState()
        val createdCode by model.createdCode.collectAsState()
        // Each card compares actingId with its own id, so only the matching invite or binding
        // shows its busy text and loses its tap handlers.
        val actingId by model.actingId.collectAsState()
        // The sheet flag lives in the composable, not the model; it is cleared by the sheet's
        // dismiss or by the lambda handed to model.create.
        var showCreateSheet by remember { mutableStateOf(false) }

        // Keyed on expired, so the effect runs again only when the flag changes; replace is used
        // instead of push, so back from the login screen cannot return here.
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen()) }

        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
                GroupBuyTopBar("拓展绑定", { AppNavigator.pop() })
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both tab labels show their list sizes whichever tab is selected, for example
                    // "邀请码（3）" next to "绑定记录（0）".
                    GbProviderTab(
                        "邀请码（${invites.size}）",
                        tab == TAB_INVITES,
                        { model.setTab(TAB_INVITES) },
                        Modifier.weight(1f),
                    )
                    GbProviderTab(
                        "绑定记录（${bindings.size}）",
                        tab == TAB_BINDINGS,
                        { model.setTab(TAB_BINDINGS) },
                        Modifier.weight(1f),
                    )
                }

                // The full-page loader appears only while loading with both lists empty; once
                // either list has items, later reloads keep the content on screen. With loading
                // true and two invites, the list stays visible.
                if (loading && invites.isEmpty() && bindings.isEmpty()) {
                    GroupBuyLoading(Modifier.weight(1f))
                } else {
                    // weight(1f) bounds this column to the height left under the top bar and tabs,
                    // which verticalScroll needs in order to scroll instead of growing without
                    // limit.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The same error line is shown on both tabs, since the model exposes a
                        // single error string.
                        if (error.isNotBlank()) MerchantErrorLine(error)

                        if (tab == TAB_INVITES) {
                            // The button only opens the sheet; the request itself starts from the
                            // sheet's own button, and both are disabled while creating is true.
                            MerchantPrimaryButton("生成邀请码", enabled = !creating, loading = creating) {
                                showCreateSheet = true
                            }
                            // The empty hint is held back while an error is shown, so a failed
                            // load shows only the error and not a false "no codes" message.
                            if (invites.isEmpty() && error.isBlank()) {
                                GbProviderEmpty("还没有邀请码。生成后把码发给商家，商家在 App 里输入即可发起绑定。")
                            }
                            invites.forEach { invite ->
                                InviteCard(
                                    invite = invite,
                                    revoking = actingId == invite.id,
                                    onRevoke = { model.revoke(invite.id) },
                                    onCopy = {
                                        PlatformClipboard.copy(invite.code)
                                        AppToast.show("邀请码已复制")
                                    },
                                )
                            }
                        } else {
                            // Same rule as the invite tab: with an error present, the empty text
                            // is not shown.
                            if (bindings.isEmpty() && error.isBlank()) GbProviderEmpty("暂无绑定记录")
                            bindings.forEach { binding ->
                                BindingCard(
                                    binding = binding,
                                    acting = actingId == binding.id,
                                    onConfirm = { model.confirm(binding.id) },
                                    onReject = { model.reject(binding.id) },
                                )
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }

            // The sheet gets the screen's error, so a failed create shows inside it. It closes
            // only when the model invokes the lambda passed to create, or when the user dismisses
            // it.
            if (showCreateSheet) {
                CreateInviteSheet(
                    creating = creating,
                    error = error,
                    onDismiss = { showCreateSheet = false },
                    onCreate = { maxUses, expiresInHours ->
                        model.create(maxUses, expiresInHours) { showCreateSheet = false }
                    },
                )
            }

            // 生成成功后的邀请码结果浮层
            if (createdCode.isNotBlank()) {
                // Drawn after the column inside the same Box, so the banner sits on top of the
                // list, pinned to the bottom centre.
                Box(Modifier.fillMaxWidth().padding(16.dp).align(Alignment.BottomCenter)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(GroupBuyColors.titleText, RoundedCornerShape(12.dp))
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the code text all width left over after the two action
                        // labels, which keep their natural size.
                        Text(
                            "新邀请码：$createdCode",
                            Modifier.weight(1f),
                            color = GroupBuyColors.cardBg,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            "复制",
                            Modifier
                                .groupBuyClickable {
                                    // Copying leaves the banner up; only the close action hides
                                    // it.
                                    PlatformClipboard.copy(createdCode)
                                    AppToast.show("邀请码已复制")
                                }
                                .padding(horizontal = 10.dp, vertical = 2.dp),
                            color = GroupBuyColors.accentSoft,
                            fontSize = 13.sp,
                        )
                        // The banner is visible exactly while createdCode is non-blank, so
                        // clearing it through the model is what removes the banner.
                        Text(
                            "关闭",
                            Modifier.groupBuyClickable { model.clearCreatedCode() },
                            color = GroupBuyColors.accentSoft,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Tab indices compared against model.tab and passed to setTab; invites are 0 and bindings are 1.
 */
private const val TAB_INVITES = 0
private const val TAB_BINDINGS = 1

// ─── 邀请码 / 邀约 Tab（索引 0）───────────────────────────────

@Composable
private fun InviteCard(
    invite: GroupBuyProviderInvite,
    revoking: Boolean,
    onRevoke: () -> Unit,
    onCopy: () -> Unit,
) {
    // Renders one invite; all actions go back through the onRevoke and onCopy lambdas, so the card
    // holds no state.
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank code is shown as a dash rather than an empty title.
            Text(
                invite.code.ifBlank { "—" },
                color = GroupBuyColors.titleText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Copy appears only for status 10 with a non-blank code, so there is never a copy
            // action for an empty string.
            if (invite.status == 10 && invite.code.isNotBlank()) {
                Text(
                    "复制",
                    color = GroupBuyColors.accent,
                    fontSize = 13.sp,
                    modifier = Modifier.groupBuyClickable(onCopy).padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
            // Status 10 gets a fixed highlight color and every other status gets subText; the
            // label comes from gbProviderInviteStatusText.
            GbMerchantStatusPill(
                text = gbProviderInviteStatusText(invite.status),
                color = if (invite.status == 10) Color(0xFF16A34A) else GroupBuyColors.subText,
            )
        }
        // Shown as used over maximum, for example usedCount 2 and maxUses 5 gives "2 / 5".
        GbMerchantInfoRow("使用情况", "${invite.usedCount} / ${invite.maxUses}")
        GbMerchantInfoRow("过期时间", gbProviderTimeText(invite.expireTime))
        GbMerchantInfoRow("创建时间", gbProviderTimeText(invite.createTime))
        // Revoke is offered only for status 10. While revoking, the label changes and the click
        // modifier is swapped for a plain Modifier, so further taps do not reach onRevoke.
        if (invite.status == 10) {
            Text(
                when {
                    revoking -> "撤销中…"
                    else -> "撤销"
                },
                color = GroupBuyColors.accent,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .then(if (revoking) Modifier else Modifier.groupBuyClickable(onRevoke)),
            )
        }
    }
}

// ─── 绑定记录 Tab（索引 1）──────────────────────────────────────

@Composable
private fun BindingCard(
    binding: GroupBuyProviderBinding,
    acting: Boolean,
    onConfirm: () -> Unit,
    onReject: () -> Unit,
) {
    // Renders one binding record; confirm and reject are reported through lambdas and the card
    // keeps no state.
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When merchantName is blank, the title falls back to "商家 " followed by merchantId.
            Text(
                binding.merchantName.ifBlank { "商家 " + binding.merchantId },
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Status 20 and status 10 each get their own fixed color; any other status uses
            // subText.
            GbMerchantStatusPill(
                text = gbProviderBindingStatusText(binding.status),
                color = when (binding.status) {
                    20 -> Color(0xFF16A34A)
                    10 -> Color(0xFFEA580C)
                    else -> GroupBuyColors.subText
                },
            )
        }
        GbMerchantInfoRow("绑定方式", gbProviderBindingTypeText(binding.bindingType))
        GbMerchantInfoRow("发起方", bindingInitiatorText(binding.initiator))
        GbMerchantInfoRow("佣金比例", gbProviderRateText(binding.commissionRateBp))
        GbMerchantInfoRow("绑定时间", gbProviderTimeText(binding.boundAt))
        // lockUntil is nullable, so this row appears only when it is neither null nor blank.
        if (!binding.lockUntil.isNullOrBlank()) {
            GbMerchantInfoRow("保护期至", gbProviderTimeText(binding.lockUntil))
        }
        // releaseReason is a non-null string here; the row appears only when it has text.
        if (binding.releaseReason.isNotBlank()) {
            GbMerchantInfoRow("解绑原因", binding.releaseReason)
        }
        // The confirm and reject controls appear only for status 10.
        if (binding.status == 10) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Positional arguments are modifier, enabled = !acting and loading = acting, so
                // the button is disabled and shows loading while this binding's request is in
                // flight.
                MerchantPrimaryButton("确认绑定", Modifier.weight(1f), !acting, acting, onClick = onConfirm)
                // Reject is plain text, so it is disabled like revoke, by dropping the click
                // modifier while acting.
                Text(
                    "拒绝",
                    color = GroupBuyColors.subText,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .height(46.dp)
                        .padding(horizontal = 18.dp, vertical = 13.dp)
                        .then(if (acting) Modifier else Modifier.groupBuyClickable(onReject)),
                )
            }
        }
    }
}

/**
 * Known initiator values map to labels; any other non-blank value is shown as is, and a blank one
 * becomes a dash.
 */
private fun bindingInitiatorText(value: String): String = when (value) {
    "provider" -> "服务商发起"
    "merchant" -> "商家发起"
    "admin" -> "平台指定"
    else -> value.ifBlank { "—" }
}

// ─── 生成邀请码弹窗 ──────────────────────────────────────────

@Composable
private fun CreateInviteSheet(
    creating: Boolean,
    error: String,
    onDismiss: () -> Unit,
    onCreate: (maxUses: Int, expireDays: Int) -> Unit,
) {
    // The fields are kept as text with defaults "1" and "7". They are remembered inside the sheet,
    // so they reset each time the sheet leaves and re-enters composition.
    var maxUses by remember { mutableStateOf("1") }
    var expireDays by remember { mutableStateOf("7") }
    AppBottomSheet(title = "生成邀请码", onDismiss = onDismiss) { _ ->
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            GbMerchantSectionTitle("使用次数与有效期")
            MerchantFormRow("可用次数") {
                // Input is cut to at most two digits: "3a5" becomes "35" and "123" becomes "12".
                // An empty field stays empty until submit.
                MerchantField(maxUses, { maxUses = it.filter { c -> c.isDigit() }.take(2) }, "1 - 20")
            }
            MerchantFormRow("有效期(天)") {
                MerchantField(expireDays, { expireDays = it.filter { c -> c.isDigit() }.take(2) }, "1 - 30")
            }
            Text(
                "邀请码绑定到当前服务区县，只能被该区县的商家使用；商家提交后仍需你确认，绑定才生效。",
                color = GroupBuyColors.hintText,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            MerchantErrorLine(error)
            // Empty or unparsable text falls back to 1 use and 7 days, then values are clamped:
            // "45" uses becomes 20, "45" days becomes 30, and "0" becomes 1 for either.
            MerchantPrimaryButton("生成", enabled = !creating, loading = creating) {
                onCreate(
                    (maxUses.toIntOrNull() ?: 1).coerceIn(1, 20),
                    (expireDays.toIntOrNull() ?: 7).coerceIn(1, 30),
                )
            }
        }
    }
}
