/*
 * Shows a page where a merchant enters a confirmation token from a service provider, looks up the
 * provider's drafted onboarding request, and then either confirms it with a verification code and
 * agreement consent or rejects it with an optional reason. All server-facing state lives in the
 * screen model as flows, which Content collects and renders. User actions go back only through
 * model methods such as start, query, load, sendCode, confirm and reject. start runs once with the
 * token the screen was built with. The private and top-level helpers below turn the draft's status
 * codes and agreement path into colors, hint text and a full URL.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.model.GroupBuyMerchantProviderDraftInfo
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantAgreementRow
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantSecondaryButton
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import com.telravo.app.features.webview.ProtocolWebScreen
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.groupbuy.components.groupBuyClickable

// 代提入驻确认页：输入确认码查询草稿，确认或拒绝服务商代提。
class GroupBuyMerchantProviderDraftClaimScreen(
    private val initialToken: String = ""
) : Screen {

    /**
     * Rebuilds the page from the collected model state on every change, so no UI field holds its
     * own copy of draft data apart from the reject dialog.
     */
    @Composable
    override fun Content() {
        // rememberScreenModel scopes the model to this Voyager screen, so its flows and in-flight
        // work outlive recompositions.
        val model = rememberScreenModel { GroupBuyMerchantProviderDraftClaimScreenModel() }
        // Each collectAsState mirrors one model flow as read-only Compose state; edits go back
        // through model callbacks such as onTokenChange rather than being assigned here.
        val token by model.tokenInput.collectAsState()
        val draft by model.draft.collectAsState()
        val querying by model.querying.collectAsState()
        val actioning by model.actioning.collectAsState()
        val sending by model.sending.collectAsState()
        val code by model.code.collectAsState()
        val agreed by model.agreed.collectAsState()
        val countdown by model.countdown.collectAsState()
        val sentMobile by model.sentMobile.collectAsState()
        val error by model.error.collectAsState()
        val notice by model.notice.collectAsState()
        val expired by model.expired.collectAsState()

        // 登录态失效：回登录页重新登录。
        LaunchedEffect(expired) {
            // Keyed on expired, so it reruns only when the flag flips. replace swaps this screen
            // out instead of stacking the login screen on top of it.
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }
        // 首次进入：用初始 token 启动。
        LaunchedEffect(Unit) { model.start(initialToken) }

        // Reject-dialog state is plain remember, kept in the composable rather than the model, so
        // it resets if this composition is recreated.
        var showRejectDialog by remember { mutableStateOf(false) }
        var rejectReason by remember { mutableStateOf("") }

        // 菜单刷新：重拉草稿。
        MiniProgramMenuActions(MiniProgramMenuAction("刷新", { model.load() }))

        // Outer column pins the top bar, and the inner weighted column takes the remaining height
        // and scrolls on its own.
        Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar("代提入驻确认", { AppNavigator.pop() })

            Column(
                Modifier.fillMaxWidth().weight(1f)
                    .verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                MerchantNoticeBlock(
                    title = "什么是代提入驻确认",
                    body = "服务商可以代您填写团购商家入驻资料。" +
                        "确认前请核对下面的服务商、商家名称与门店，确认后该服务商才能代您提交资料；提交后仍需平台审核。"
                )

                // 确认码输入
                GbMerchantCard {
                    GbMerchantSectionTitle("输入确认码")
                    MerchantField(
                        value = token, onValueChange = model::onTokenChange,
                        placeholder = "粘贴服务商给您的确认码或确认链接"
                    )
                    // Enabled only for a non-blank token with no query running, which keeps
                    // repeated taps from starting overlapping queries.
                    MerchantPrimaryButton(
                        text = "查询", enabled = token.isNotBlank() && !querying,
                        loading = querying, onClick = { model.query() }
                    )
                }

                // Copies the delegated state into a local val because Kotlin cannot smart-cast a
                // by-delegated property to non-null.
                val d = draft
                if (d != null) {
                    DraftOverviewCard(d)

                    val qualification = d.qualification
                    // The card appears only if company or contact name has text. A subject type on
                    // its own does not open it, and it is shown only inside a card that is already
                    // visible.
                    if (qualification != null &&
                        (qualification.companyName.isNotBlank() || qualification.contactName.isNotBlank())
                    ) {
                        GbMerchantCard {
                            GbMerchantSectionTitle("资质摘要")
                            if (qualification.companyName.isNotBlank()) {
                                GbMerchantInfoRow(label = "企业名称", value = qualification.companyName)
                            }
                            if (qualification.contactName.isNotBlank()) {
                                GbMerchantInfoRow(label = "联系人", value = qualification.contactName)
                            }
                            qualification.subjectType?.let {
                                GbMerchantInfoRow(label = "主体类型", value = gbMerchantSubjectTypeText(it))
                            }
                        }
                    }

                    // 门店：最多显示前 3 家，其余折叠提示。
                    if (d.stores.isNotEmpty()) {
                        GbMerchantCard {
                            GbMerchantSectionTitle("门店（${d.stores.size} 家）")
                            // With five stores, the title reads five, three rows are listed and
                            // the "等 5 家" line follows. A blank name falls back to "门店", and a
                            // blank address falls back to "-".
                            d.stores.take(3).forEach {
                                GbMerchantInfoRow(label = it.name.ifBlank { "门店" }, value = it.address.ifBlank { "-" })
                            }
                            if (d.stores.size > 3) {
                                Text("等 ${d.stores.size} 家", color = GroupBuyColors.hintText, fontSize = 12.sp)
                            }
                        }
                    }

                    // The whole code, agreement and confirm section exists only while the draft
                    // reports canConfirm.
                    if (d.canConfirm) {
                        GbMerchantCard {
                            GbMerchantSectionTitle("确认代提入驻")
                            Text(
                                "确认后该服务商可代您提交入驻资料，资料将进入平台审核",
                                color = GroupBuyColors.hintText, fontSize = 12.sp
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                MerchantField(
                                    value = code, onValueChange = model::onCodeChange,
                                    placeholder = "6 位验证码",
                                    modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number
                                )
                                Spacer(Modifier.width(10.dp))
                                // 可确认时发送按钮恒可见。
                                DraftSendCodeButton(
                                    enabled = true, sending = sending,
                                    seconds = countdown, onClick = { model.sendCode() }
                                )
                            }
                            if (sentMobile.isNotBlank()) {
                                // With countdown at 42 the tip appends the remaining 42 seconds.
                                // Once the countdown reaches 0 it shows only the mobile the code
                                // went to.
                                val tip = if (countdown > 0) "已发送至 $sentMobile，${countdown} 秒内有效"
                                    else "已发送至 $sentMobile"
                                Text(tip, color = GroupBuyColors.subText, fontSize = 12.sp)
                            }
                            if (notice.isNotBlank()) {
                                Text(notice, color = GroupBuyColors.accent, fontSize = 12.sp)
                            }
                            // Resolved on every recomposition. An empty agreement path gives an
                            // empty string, and then tapping the agreement link does nothing.
                            val agreementUrl = draftAgreementUrl(d.agreementPath)
                            MerchantAgreementRow(
                                text = "星桥团购商家入驻协议",
                                checked = agreed, onCheckedChange = model::setAgreed,
                                onOpen = {
                                    if (agreementUrl.isNotBlank()) {
                                        AppNavigator.push(
                                            ProtocolWebScreen(agreementUrl, "星桥团购商家入驻协议")
                                        )
                                    }
                                }
                            )
                            if (d.agreementVersion.isNotBlank()) {
                                Text(
                                    "协议版本：${d.agreementVersion}",
                                    color = GroupBuyColors.hintText, fontSize = 11.sp
                                )
                            }
                            // Requires the agreement box, a code of at least six characters and no
                            // action in flight. Only the length is checked, not whether the
                            // characters are digits.
                            MerchantPrimaryButton(
                                text = "确认由该服务商代我入驻",
                                enabled = agreed && code.length >= 6 && !actioning,
                                loading = actioning, onClick = { model.confirm() }
                            )
                        }
                    }

                    // The reject button is independent of canConfirm. Each time it opens the
                    // dialog it first clears any reason typed earlier.
                    if (d.canReject) {
                        MerchantSecondaryButton(text = "拒绝", onClick = {
                            rejectReason = ""; showRejectDialog = true
                        })
                    }

                    // 既不可确认也不可拒绝：只读提示。
                    if (!d.canConfirm && !d.canReject) {
                        // Shown only when the draft allows neither action, and its text comes from
                        // gbClaimDraftStatusHint.
                        GbMerchantCard {
                            GbMerchantSectionTitle("当前状态")
                            Text(
                                gbClaimDraftStatusHint(d.status, d.statusText),
                                color = GroupBuyColors.subText, fontSize = 13.sp
                            )
                        }
                    }
                }
                // Placed outside the draft block, so an error is shown even when no draft has
                // loaded, for example after a failed query.
                MerchantErrorLine(error)
            }
        }

        // Drawn after the page column, so the dialog sits outside the scroll area and is
        // controlled only by showRejectDialog.
        if (showRejectDialog) {
            AlertDialog(
                onDismissRequest = { showRejectDialog = false },
                title = {},
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "拒绝后本次代提作废，服务商需要重新发起。可留空，默认填写「商家拒绝服务商代提入驻」。",
                            color = GroupBuyColors.subText, fontSize = 13.sp
                        )
                        // Input is capped at 255 characters as typed or pasted, and the confirm
                        // button trims it before passing it to model.reject.
                        MerchantField(
                            value = rejectReason,
                            onValueChange = { rejectReason = it.take(255) },
                            placeholder = "如：暂不需要代提服务"
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        showRejectDialog = false
                        model.reject(rejectReason.trim())
                    }) { }
                },
                dismissButton = {
                    TextButton(onClick = { showRejectDialog = false }) { }
                }
            )
        }
    }
}

/**
 * Summarises the draft in one card. The header pairs a title with a status pill whose color comes
 * from gbClaimDraftStatusColor. City and district are joined with a space after blanks are
 * dropped, so a city with no district shows just the city. Expiry and confirm times appear only
 * when present, and the reject reason only when it has text.
 */
@Composable
private fun DraftOverviewCard(info: GroupBuyMerchantProviderDraftInfo) {
    GbMerchantCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            GbMerchantSectionTitle("代提入驻信息", Modifier.weight(1f))
            // If statusText is blank, the pill falls back to the raw numeric status so it never
            // renders without any text.
            GbMerchantStatusPill(
                text = info.statusText.ifBlank { info.status.toString() },
                color = gbClaimDraftStatusColor(info.status)
            )
        }
        GbMerchantInfoRow("", info.providerName.ifBlank { "-" })
        GbMerchantInfoRow("", info.providerNo)
        GbMerchantInfoRow("商家名称", info.merchantName)
        GbMerchantInfoRow(
            "",
            listOf(info.cityName, info.districtName).filter { it.isNotBlank() }.joinToString(" ")
        )
        GbMerchantInfoRow("", info.contactMobile)
        info.expireTime?.let { GbMerchantInfoRow("确认有效期至", gbMerchantTimeText(it)) }
        info.confirmTime?.let { GbMerchantInfoRow("", gbMerchantTimeText(it)) }
        if (info.rejectReason.isNotBlank()) {
            GbMerchantInfoRow("", info.rejectReason, valueColor = GroupBuyColors.accent)
        }
    }
}

/**
 * A fixed-size code button with three modes: sending, counting down, and idle. It is clickable
 * only when enabled, not sending, and the countdown is exactly 0. At 37 seconds it shows "37" in
 * hint colors and ignores taps, because the clickable modifier is not attached at all.
 */
@Composable
private fun DraftSendCodeButton(enabled: Boolean, sending: Boolean, seconds: Int, onClick: () -> Unit) {
    val clickable = enabled && seconds == 0 && !sending
    val text = when {
        sending -> ""
        seconds > 0 -> "${seconds}"
        else -> ""
    }
    Box(
        modifier = Modifier
            .size(104.dp, 44.dp)
            .background(if (clickable) GroupBuyColors.accentSoft else GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .then(if (clickable) Modifier.groupBuyClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (clickable) GroupBuyColors.accent else GroupBuyColors.hintText,
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}

/**
 * Maps 30 to a fixed green, maps 40 and 50 to the muted subText color, and gives every other
 * value, including unknown ones, the accent color.
 */
fun gbClaimDraftStatusColor(status: Int): Color {
    return when (status) {
        30 -> Color(0xFF16A34A)
        40, 50 -> GroupBuyColors.subText
        else -> GroupBuyColors.accent
    }
}

/**
 * Statuses 40 and 50 get fixed messages about an expired link and a prior rejection. Any status
 * not listed shows the server's statusText, or a generic refresh-and-retry line when that text is
 * blank.
 */
fun gbClaimDraftStatusHint(status: Int, statusText: String): String {
    return when (status) {
        20 -> ""
        30 -> ""
        40 -> "该确认链接已过期，请让服务商重新发起。"
        50 -> "您已拒绝本次代提入驻，如有需要请联系服务商重新发起。"
        else -> statusText.ifBlank { "当前状态不可操作，请刷新后重试" }
    }
}

// Relative paths are resolved against the API base URL.
private fun draftAgreementUrl(path: String): String {
    // Trimming first keeps leading spaces from defeating the scheme check and from producing a
    // whitespace-only path.
    val raw = path.trim()
    if (raw.isEmpty()) return ""
    // Absolute http or https paths pass through unchanged. Any other path is joined to the base
    // URL with exactly one slash, so a base of "x/" and a path of "/y" give "x/y".
    return if (raw.startsWith("http://") || raw.startsWith("https://")) raw
    else AppConfig.Api.baseUrl.trimEnd('/') + "/" + raw.trimStart('/')
}
