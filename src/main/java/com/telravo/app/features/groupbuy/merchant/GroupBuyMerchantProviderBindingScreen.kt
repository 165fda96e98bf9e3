/*
 * Renders the merchant's page for binding to a service provider, and draws everything from flows
 * collected out of GroupBuyMerchantProviderBindingScreenModel. The overview value decides which
 * cards appear: a pending request (shaped by who started it), the active binding with its unbind
 * controls, the invite-code form, and the history list. Buttons and the menu action only forward
 * calls to the model (load, check, apply, confirm, reject, requestRelease). Reject and release
 * first open a local dialog that collects and checks a reason before calling the model. The
 * top-level helpers at the end turn integer type and status codes into labels and pill colours.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantSecondaryButton
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import com.telravo.app.api.model.GroupBuyMerchantProviderBinding

/**
 * Voyager screen with no constructor arguments, so all of its data comes from the screen model it
 * creates.
 */
class GroupBuyMerchantProviderBindingScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model per screen instance, so the typed code, check result
        // and overview survive recomposition.
        val screenModel = rememberScreenModel { GroupBuyMerchantProviderBindingScreenModel() }
        val overview by screenModel.overview.collectAsState()
        val loading by screenModel.loading.collectAsState()
        val actioning by screenModel.actioning.collectAsState()
        val error by screenModel.error.collectAsState()
        val notice by screenModel.notice.collectAsState()

        val expired by screenModel.expired.collectAsState()
        // The effect is keyed on expired, so it runs again only when the flag changes, and it does
        // nothing while the flag is false. Once the flag turns true, the page is swapped for the
        // merchant login screen through AppNavigator.replace.
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen()) }

        val code by screenModel.code.collectAsState()
        val checking by screenModel.checking.collectAsState()
        val checkResult by screenModel.checkResult.collectAsState()

        // 拒绝 / 申请解绑的原因输入弹窗态
        var dialog by remember { mutableStateOf<BindingDialog?>(null) }
        // Both buttons that open the dialog (reject and request release) set this back to an empty
        // string, so text typed for an earlier dialog never carries over.
        var reason by remember { mutableStateOf("") }

        // Registers a refresh entry in the mini-program menu that simply reruns load.
        MiniProgramMenuActions(
            MiniProgramMenuAction(label = "刷新", onClick = { screenModel.load() })
        )
        Column(
            modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)
        ) {
            GroupBuyTopBar(title = "服务商绑定", onBack = { AppNavigator.pop() })
            // The full-page spinner shows only while there is nothing to display yet. Once an
            // overview exists, later loads keep the old content on screen.
            if (loading && overview == null) {
                GroupBuyLoading(Modifier.weight(1f))
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    MerchantNoticeBlock(
                        title = "怎么用服务商给的邀请码",
                        body = "服务商会在「邀请码」页生成一串码（可复制）。把它粘贴到下面的输入框、点「校验」，确认服务商名称与您所在区域一致后再提交绑定申请；服务商确认后生效。如果服务商是主动给您的，您会在上面的「待您确认」里看到申请。"
                    )
                    // Copies the delegated state into a local val so that the null check below
                    // smart-casts it for the rest of the block.
                    val view = overview
                    if (view == null) {
                        // A missing overview shows the model's error text, or the fallback message
                        // when that text is blank, with a retry button below it.
                        MerchantErrorLine(error.ifBlank { "绑定信息加载失败，请刷新重试" })
                        MerchantPrimaryButton(text = "重新加载") { screenModel.load() }
                    } else {
                        // 待处理的绑定申请：initiator == 1 为服务商发起、等本商家确认，否则为本商家已提交、等服务商确认
                        view.pendingBinding?.let { pending ->
                            if (pending.initiator == 1) {
                                GbMerchantCard {
                                    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                                        GbMerchantSectionTitle("待您确认", modifier = Modifier.weight(1f))
                                        GbMerchantStatusPill("待确认", GroupBuyColors.accent)
                                    }
                                    GbMerchantInfoRow("服务商", pending.providerName)
                                    GbMerchantInfoRow("服务商编号", pending.providerNo)
                                    GbMerchantInfoRow("发起时间", pending.createTime.gbMerchantTimeText())
                                    Text(
                                        "确认后该服务商将成为您的拓展服务商；拒绝后本次申请作废。",
                                        color = GroupBuyColors.hintText, fontSize = 12.sp
                                    )
                                    // Disabled and shown as loading while any action runs, which
                                    // blocks repeated confirm taps until the model clears
                                    // actioning.
                                    MerchantPrimaryButton(text = "确认绑定", enabled = !actioning, loading = actioning) {
                                        screenModel.confirm(pending.id)
                                    }
                                    MerchantSecondaryButton(text = "拒绝") {
                                        // Reject does not call the model here. It opens the dialog
                                        // in REJECT mode, and the binding id is read from
                                        // overview.pendingBinding when the dialog is drawn.
                                        dialog = BindingDialog.REJECT; reason = ""
                                    }
                                }
                            } else {
                                // When the merchant started the request, only its details are
                                // shown; nothing can be done here until the provider responds.
                                GbMerchantCard {
                                    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                                        GbMerchantSectionTitle("申请已提交", modifier = Modifier.weight(1f))
                                        GbMerchantStatusPill("待服务商确认", GroupBuyColors.accent)
                                    }
                                    GbMerchantInfoRow("服务商", pending.providerName)
                                    GbMerchantInfoRow("服务商编号", pending.providerNo)
                                    GbMerchantInfoRow("提交时间", pending.createTime.gbMerchantTimeText())
                                    Text(
                                        "服务商在小程序里确认后绑定生效，这个页面刷新即可看到结果。",
                                        color = GroupBuyColors.hintText, fontSize = 12.sp
                                    )
                                }
                            }
                        }
                        // 当前绑定的服务商：信息 + 解绑（发起解绑请求，平台审核）
                        view.activeBinding?.let { active ->
                            GbMerchantCard {
                                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                                    GbMerchantSectionTitle("当前服务商", modifier = Modifier.weight(1f))
                                    GbMerchantStatusPill("生效中", Color(0xFF16A34A))
                                }
                                GbMerchantInfoRow("服务商", active.providerName)
                                GbMerchantInfoRow("服务商编号", active.providerNo)
                                GbMerchantInfoRow("绑定方式", gbProviderBindingTypeText(active.bindingType))
                                GbMerchantInfoRow("绑定时间", active.boundAt.gbMerchantTimeText())
                                // 锁定期内展示可解绑时间
                                view.lockUntil?.let {
                                    // Appears only when the overview carries a lockUntil time,
                                    // which is shown as the earliest time an unbind is possible.
                                    GbMerchantInfoRow("可解绑时间", it.gbMerchantTimeText())
                                }
                                val pendingRelease = view.releasePending
                                // An existing release request takes priority. Its submit time and
                                // reason are shown (with a placeholder when the reason is blank),
                                // and the unbind button stays hidden even if canRequestRelease is
                                // true.
                                if (pendingRelease != null) {
                                    Text(
                                        "解绑申请已提交（${pendingRelease.createTime.gbMerchantTimeText()}），等待平台审核：${pendingRelease.releaseReason.ifBlank { "未填写原因" }}",
                                        color = GroupBuyColors.accent, fontSize = 12.sp
                                    )
                                } else if (view.canRequestRelease) {
                                    MerchantSecondaryButton(text = "申请解绑") {
                                        dialog = BindingDialog.RELEASE; reason = ""
                                    }
                                }
                            }
                        }
                        // 输入邀请码绑定
                        if (view.canApply) {
                            GbMerchantCard {
                                GbMerchantSectionTitle("绑定服务商")
                                MerchantField(
                                    value = code,
                                    onValueChange = screenModel::onCodeChange,
                                    placeholder = "粘贴邀请码或填写服务商编号"
                                )
                                // Check is enabled only for non-blank input and only while no
                                // check or other action is running. For example, a code of "   "
                                // is blank, so the button stays disabled.
                                MerchantPrimaryButton(
                                    text = "校验", enabled = code.isNotBlank() && !checking && !actioning, loading = checking
                                ) { screenModel.check() }
                                checkResult?.let { check ->
                                    GbMerchantDivider()
                                    val provider = check.provider
                                    // A result needs both valid and a non-null provider to show
                                    // provider details. A valid result with no provider falls
                                    // through to the error text.
                                    if (check.valid && provider != null) {
                                        GbMerchantInfoRow("服务商", provider.name)
                                        GbMerchantInfoRow("服务商编号", provider.providerNo)
                                        GbMerchantInfoRow("服务区域", provider.regionLabel)
                                        // The expiry row appears only when the check returned an
                                        // invite that has an expireTime.
                                        if (check.invite?.expireTime != null) {
                                            GbMerchantInfoRow("邀请码有效期", check.invite.expireTime.gbMerchantTimeText())
                                        }
                                        // Submits the current contents of the code field and
                                        // shares the actioning flag with confirm and the dialogs.
                                        MerchantPrimaryButton(
                                            text = "提交绑定申请", enabled = !actioning, loading = actioning
                                        ) { screenModel.apply(code) }
                                    } else {
                                        Text(
                                            text = check.reason.ifBlank { "邀请码/服务商编号无效或已过期" },
                                            color = GroupBuyColors.accent, fontSize = 13.sp
                                        )
                                    }
                                }
                            }
                        }
                        MerchantErrorLine(error)
                        // The notice line is drawn only when its text is not blank.
                        if (notice.isNotBlank()) {
                            Text(text = notice, color = GroupBuyColors.accent, fontSize = 13.sp)
                        }
                        // The history card is skipped completely when the list is empty.
                        if (view.history.isNotEmpty()) {
                            GbMerchantCard {
                                GbMerchantSectionTitle("绑定历史")
                                view.history.forEach { GbMerchantHistoryRow(it) }
                            }
                        }
                    }
                }
            }
        }

        // 拒绝申请 / 申请解绑的原因输入弹窗
        dialog?.let { kind ->
            val bindingId = if (kind == BindingDialog.REJECT) {
                // Reject targets the pending binding's id and release targets the active binding's
                // id. Both are read from the current overview each time the dialog is composed.
                overview?.pendingBinding?.id.orEmpty()
            } else {
                overview?.activeBinding?.id.orEmpty()
            }
            val isRelease = kind == BindingDialog.RELEASE
            // Dismissing, whether by Cancel or by tapping outside, only clears dialog. The reason
            // text stays in state until the next open resets it.
            AlertDialog(
                onDismissRequest = { dialog = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            val text = reason.trim()
                            if (text.length < 2) {
                                // The reason is checked after trimming. For example, "  a " trims
                                // to "a", whose length of 1 is below 2, so the model shows a local
                                // error and the dialog stays open for correction.
                                screenModel.showLocalError("请填写 2-255 个字的原因")
                            } else {
                                // The dialog is closed before the model call, and the call
                                // receives the trimmed text, not the raw input.
                                dialog = null
                                if (isRelease) screenModel.requestRelease(bindingId, text)
                                else screenModel.reject(bindingId, text)
                            }
                        }
                    ) {
                        Text(
                            text = if (isRelease) "提交申请" else "确认拒绝",
                            color = GroupBuyColors.accent
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { dialog = null }) { Text("取消") }
                },
                title = {
                    Text(text = if (isRelease) "申请解绑" else "拒绝绑定", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            text = if (isRelease) {
                                "解绑申请会提交给平台审核，审核通过后才会断开与当前服务商的绑定。请填写解绑原因（2-255 字）。"
                            } else {
                                "拒绝后本次绑定申请作废。请填写拒绝原因（2-255 字）。"
                            },
                            color = GroupBuyColors.subText, fontSize = 13.sp
                        )
                        MerchantField(
                            value = reason,
                            onValueChange = { reason = it.take(255) },
                            placeholder = if (isRelease) "如：更换合作服务商" else "如：暂不合作"
                        )
                    }
                }
            )
        }
    }
}

/**
 * Draws one history entry. The provider name is used, or a label built from providerNo when the
 * name is blank. The status pill gets its text and colour from the two status helpers, and a
 * second line joins the binding type label and creation time with a dot.
 */
@Composable
private fun GbMerchantHistoryRow(binding: GroupBuyMerchantProviderBinding) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                binding.providerName.takeIf { it.isNotBlank() } ?: "服务商 ${binding.providerNo}",
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 13.sp
            )
            GbMerchantStatusPill(gbProviderBindingStatusText(binding.status), gbProviderBindingStatusColor(binding.status))
        }
        Text(
            "${gbProviderBindingTypeText(binding.bindingType)} · ${gbMerchantTimeText(binding.createTime)}",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp
        )
    }
}

/**
 * Maps binding-type codes 1 to 5 to fixed labels. Any other value, including 0 or a negative
 * number, gets the catch-all label. The active binding card and the history rows both use this
 * mapping.
 */
fun gbProviderBindingTypeText(type: Int): String = when (type) {
    1 -> "邀请码绑定"
    2 -> "服务商代提交"
    3 -> "平台指派"
    4 -> "存量迁移"
    5 -> "解绑申请"
    else -> "其他"
}

/**
 * Known status codes run from 10 to 50 in steps of ten. Any other code shows its raw number, so 60
 * renders as "状态 60".
 */
fun gbProviderBindingStatusText(status: Int): String = when (status) {
    10 -> "待确认"
    20 -> "已生效"
    30 -> "已解除"
    40 -> "已拒绝"
    50 -> "已转移"
    else -> "状态 $status"
}

/**
 * Status 20 reuses the green of the active-binding pill, and 30 and 50 share the muted subText
 * colour. Every other code, including 10, 40 and unknown values, falls back to the accent colour.
 */
fun gbProviderBindingStatusColor(status: Int): Color = when (status) {
    20 -> Color(0xFF16A34A)
    30, 50 -> GroupBuyColors.subText
    else -> GroupBuyColors.accent
}
