package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import com.telravo.app.api.model.GroupBuyProviderDraft
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

class GroupBuyProviderDraftsScreen : Screen {
    @Composable override fun Content() {
        val m = rememberScreenModel<GroupBuyProviderDraftsScreenModel>()
        val loading = m.loading.collectAsState().value
        val list = m.list.collectAsState().value
        val status = m.statusFilter.collectAsState().value
        val error = m.error.collectAsState().value
        val notice = m.notice.collectAsState().value
        val expired = m.expired.collectAsState().value
        // This holds the id of the draft whose action is running. Only that card is marked busy,
        // and comparing against it disables the verify button for that draft.
        val acting = m.actingId.collectAsState().value
        // A non-null value means the matching dialog is showing for that draft. Setting it back to
        // null hides it.
        val cancelTarget = remember { mutableStateOf<GroupBuyProviderDraft?>(null) }
        val submitTarget = remember { mutableStateOf<GroupBuyProviderDraft?>(null) }
        val verifyTarget = remember { mutableStateOf<GroupBuyProviderDraft?>(null) }
        // This is reset to empty each time the verify dialog opens, so a code typed for one draft
        // never carries over to another.
        var verifyCode by remember { mutableStateOf("") }

        // 登录过期 → 跳回商家端登录。
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen()) }

        Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(
                title = "代商家入驻",
                onBack = { AppNavigator.pop() },
            )

            // 状态 tab
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for ((label, value) in DRAFT_FILTERS) {
                    // Each tab gets equal weight, so all filters share the row width evenly.
                    // Tapping one hands its value to the model.
                    GbProviderTab(label, status == value, { m.setStatusFilter(value) }, Modifier.weight(1f))
                }
            }

            // The full-page spinner shows only on the first load. On a refresh with rows already
            // present, the list stays visible instead.
            if (loading && list.isEmpty()) {
                GroupBuyLoading(Modifier.weight(1f))
            } else {
                Column(
                    Modifier.fillMaxWidth().weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The create button sits inside the scrolling column, so it is reachable even
                    // when the list is empty or failed to load.
                    MerchantPrimaryButton(text = "代商家提交入驻资料") { AppNavigator.push(GroupBuyProviderDraftCreateScreen()) }
                    if (notice.isNotBlank()) {
                        Text(notice, fontSize = 12.sp, color = GroupBuyColors.subText, lineHeight = 18.sp, modifier = Modifier.fillMaxWidth().background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp)).padding(12.dp))
                    }
                    MerchantErrorLine(error)

                    // The empty hint is suppressed when an error is set, so a failed load shows
                    // only the error line and not "no drafts".
                    if (list.isEmpty() && error.isBlank()) {
                        GbProviderEmpty("还没有代提草稿。填好商家资料后，系统会给商家手机号发确认短信，商家确认后才能提交入驻。")
                    }

                    for (d in list) {
                        DraftCard(
                            d = d,
                            acting = acting == d.id,
                            onResend = { m.resend(d.id) },
                            onCancel = { cancelTarget.value = d },
                            onSubmitPrompt = { submitTarget.value = d },
                            onVerify = { verifyCode = ""; verifyTarget.value = d },
                            onCopy = {
                                PlatformClipboard.copy(d.claimToken)
                                AppToast.show("确认码已复制，发给商家即可")
                            },
                        )
                    }

                    // This is trailing space so the last card is not flush with the bottom edge.
                    Spacer(Modifier.height(16.dp))
                }
            }
        }

        // Each dialog's target is cleared in the callback passed to the model, not on click. The
        // dialog stays open until the model calls back.
        cancelTarget.value?.let { target ->
            AlertDialog(
                onDismissRequest = { cancelTarget.value = null },
                title = {},
                text = { Text("确定撤销「${target.merchantName}」的入驻草稿吗？撤销后商家将无法确认。", fontSize = 14.sp, color = GroupBuyColors.subText, lineHeight = 20.sp) },
                confirmButton = { TextButton(onClick = { m.cancel(target.id) { cancelTarget.value = null } }) {} },
                dismissButton = { TextButton(onClick = { cancelTarget.value = null }) {} },
            )
        }

        // 商家已确认 → 创建者直接提交入驻（无需验证码）。
        submitTarget.value?.let { target ->
            AlertDialog(
                onDismissRequest = { submitTarget.value = null },
                title = {},
                text = { Text("商家已确认「${target.merchantName}」的资料。提交后进入平台审核，审核期间不能修改。", fontSize = 14.sp, color = GroupBuyColors.subText, lineHeight = 20.sp) },
                confirmButton = { TextButton(onClick = { m.submit(target.id) { submitTarget.value = null } }) {} },
                dismissButton = { TextButton(onClick = { submitTarget.value = null }) {} },
            )
        }

        // 商家报了已收到的验证码 → 创建者填入，一步确认 + 提交入驻。
        verifyTarget.value?.let { target ->
            AlertDialog(
                onDismissRequest = { verifyTarget.value = null },
                title = {},
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("验证码已发到商家手机 ${target.contactMobile}。请让商家念给你，填进来即完成商家确认并提交入驻；提交后进入平台审核。", fontSize = 14.sp, color = GroupBuyColors.subText, lineHeight = 20.sp)
                        // Only digits are kept and input is capped at 8, so "12a 34" becomes
                        // "1234". The confirm button stays disabled until at least 4 digits are
                        // entered and while this draft has an action in flight.
                        MerchantField(
                            value = verifyCode,
                            onValueChange = { verifyCode = it.filter(Char::isDigit).take(8) },
                            label = "商家收到的验证码",
                            keyboardType = KeyboardType.Number,
                        )
                        // The dialog covers the page's error line, so the same error is repeated
                        // here to show why a code was rejected.
                        MerchantErrorLine(error)
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = verifyCode.length >= 4 && acting != target.id,
                        onClick = { m.confirmSubmit(target.id, verifyCode) { verifyTarget.value = null } },
                    ) {}
                },
                dismissButton = { TextButton(onClick = { verifyTarget.value = null }) {} },
            )
        }
    }
}
