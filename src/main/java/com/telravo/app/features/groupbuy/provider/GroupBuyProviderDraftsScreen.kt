/*
 * Shows a service provider's list of merchant-onboarding drafts with status tabs, per-draft
 * actions and confirmation dialogs, along with form helpers used elsewhere in this package.
 * Content reads loading, list, filter, error, notice, expiry and in-flight draft id from
 * GroupBuyProviderDraftsScreenModel, and sends every action back to it by draft id. A tapped card
 * action only stores its draft in one of three local target states, and the matching dialog then
 * calls the model. Each confirm passes a callback that clears the target, so a dialog stays open
 * until the model runs that callback. DraftCard picks which rows and actions to show from the
 * numeric status codes 10, 20 and 30 in DRAFT_FILTERS.
 */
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
import com.telravo.app.features.groupbuy.GroupBuyRefreshOnReturn
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.telravo.app.api.model.GroupBuyCategory
import com.telravo.app.api.model.GroupBuyProviderRegionBusiness
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.merchant.GbMerchantCard
import com.telravo.app.features.groupbuy.merchant.GbMerchantInfoRow
import com.telravo.app.features.groupbuy.merchant.GbMerchantStatusPill

class GroupBuyProviderDraftsScreen : Screen {
    @Composable override fun Content() {
        // rememberScreenModel keeps one model for the life of this screen, so recomposition does
        // not reset its state or start a new load.
        val m = rememberScreenModel { GroupBuyProviderDraftsScreenModel() }
        // Each flow is collected separately, so a change in any of them recomposes the whole
        // screen with the latest values.
        val loading = m.loading.collectAsState().value
        val list = m.list.collectAsState().value
        val status = m.statusFilter.collectAsState().value
        val error = m.error.collectAsState().value
        val notice = m.notice.collectAsState().value
        val expired = m.expired.collectAsState().value
        val acting = m.actingId.collectAsState().value
        // A non-null value in any of these three targets is what makes its dialog show; setting it
        // back to null is the only way each dialog closes.
        val cancelTarget = remember { mutableStateOf<GroupBuyProviderDraft?>(null) }
        val submitTarget = remember { mutableStateOf<GroupBuyProviderDraft?>(null) }
        val verifyTarget = remember { mutableStateOf<GroupBuyProviderDraft?>(null) }
        // The code is a single field shared by all drafts, so the card's confirm-submit handler
        // clears it before opening the dialog, and a code typed for one draft never carries over
        // to another.
        var verifyCode by remember { mutableStateOf("") }

        // 登录过期 → 跳回商家端登录。
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen()) }
        // Reloads on coming back from the create form, so a new draft shows in the list.
        GroupBuyRefreshOnReturn({ m.load() })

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
                // Each pair becomes one equal-width tab; a tab is selected when its value equals
                // the model's current filter, and tapping it hands that value to setStatusFilter.
                for ((label, value) in DRAFT_FILTERS) {
                    GbProviderTab(label, status == value, { m.setStatusFilter(value) }, Modifier.weight(1f))
                }
            }

            // The full-page spinner shows only on a load with no rows yet; a reload over an
            // existing list keeps the old rows visible.
            if (loading && list.isEmpty()) {
                GroupBuyLoading(Modifier.weight(1f))
            } else {
                Column(
                    Modifier.fillMaxWidth().weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    MerchantPrimaryButton(text = "代商家提交入驻资料") { AppNavigator.push(GroupBuyProviderDraftCreateScreen()) }
                    // The notice box is drawn only for a non-blank notice, so an empty notice adds
                    // no space.
                    if (notice.isNotBlank()) {
                        Text(notice, fontSize = 12.sp, color = GroupBuyColors.subText, lineHeight = 18.sp, modifier = Modifier.fillMaxWidth().background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp)).padding(12.dp))
                    }
                    MerchantErrorLine(error)

                    // The empty-state text needs a blank error as well, so a failed load shows the
                    // error line without also claiming there are no drafts.
                    if (list.isEmpty() && error.isBlank()) {
                        GbProviderEmpty("还没有代提草稿。填好商家资料后，系统会给商家手机号发确认短信，商家确认后才能提交入驻。")
                    }

                    // Passing acting as a per-card boolean disables the actions only on the draft
                    // the model is working on, and other cards stay usable.
                    for (d in list) {
                        DraftCard(
                            draft = d,
                            acting = acting == d.id,
                            onResend = { m.resend(d.id) },
                            onCancel = { cancelTarget.value = d },
                            onSubmit = { submitTarget.value = d },
                            onConfirmSubmit = { verifyCode = ""; verifyTarget.value = d },
                            onCopyClaim = {
                                PlatformClipboard.copy(d.claimToken)
                                AppToast.show(DRAFT_CLAIM_COPIED)
                            },
                        )
                    }

                    Spacer(Modifier.height(16.dp))
                }
            }
        }

        // Confirming revoke does not close the dialog itself; it asks the model to cancel and
        // closes only when the model invokes the callback.
        cancelTarget.value?.let { target ->
            AlertDialog(
                onDismissRequest = { cancelTarget.value = null },
                title = ComposableSingletonsGroupBuyProviderDraftsScreenKt.revokeDraftTitle,
                text = { Text("确定撤销「${target.merchantName}」的入驻草稿吗？撤销后商家将无法确认。", fontSize = 14.sp, color = GroupBuyColors.subText, lineHeight = 20.sp) },
                confirmButton = { TextButton(onClick = { m.cancel(target.id) { cancelTarget.value = null } }, content = ComposableSingletonsGroupBuyProviderDraftsScreenKt.revokeButton) },
                dismissButton = { TextButton(onClick = { cancelTarget.value = null }, content = ComposableSingletonsGroupBuyProviderDraftsScreenKt.cancelDraftButton) },
            )
        }

        // 商家已确认 → 创建者直接提交入驻（无需验证码）。
        submitTarget.value?.let { target ->
            AlertDialog(
                onDismissRequest = { submitTarget.value = null },
                title = ComposableSingletonsGroupBuyProviderDraftsScreenKt.submitEntryTitle,
                text = { Text("商家已确认「${target.merchantName}」的资料。提交后进入平台审核，审核期间不能修改。", fontSize = 14.sp, color = GroupBuyColors.subText, lineHeight = 20.sp) },
                confirmButton = { TextButton(onClick = { m.submit(target.id) { submitTarget.value = null } }, content = ComposableSingletonsGroupBuyProviderDraftsScreenKt.submitButton) },
                dismissButton = { TextButton(onClick = { submitTarget.value = null }, content = ComposableSingletonsGroupBuyProviderDraftsScreenKt.cancelDialogButton) },
            )
        }

        // 商家报了已收到的验证码 → 创建者填入，一步确认 + 提交入驻。
        verifyTarget.value?.let { target ->
            AlertDialog(
                onDismissRequest = { verifyTarget.value = null },
                title = ComposableSingletonsGroupBuyProviderDraftsScreenKt.enterVerificationCodeTitle,
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The text shows the draft's contactMobile so the creator knows which
                        // phone the merchant should read the code from.
                        Text("验证码已发到商家手机 ${target.contactMobile}。请让商家念给你，填进来即完成商家确认并提交入驻；提交后进入平台审核。", fontSize = 14.sp, color = GroupBuyColors.subText, lineHeight = 20.sp)
                        // Input is cut down to digits and at most eight characters, e.g. typing
                        // "12a3456789" keeps "12345678".
                        MerchantField(
                            value = verifyCode,
                            onValueChange = { verifyCode = it.filter(Char::isDigit).take(8) },
                            placeholder = "商家收到的验证码",
                            keyboardType = KeyboardType.Number,
                        )
                        // The dialog shows the same model error as the list, so a failed
                        // confirm-submit is visible without closing the dialog.
                        MerchantErrorLine(error)
                    }
                },
                confirmButton = {
                    TextButton(
                        enabled = verifyCode.length >= 4 && acting != target.id,
                        onClick = { m.confirmSubmit(target.id, verifyCode) { verifyTarget.value = null } },
                        content = ComposableSingletonsGroupBuyProviderDraftsScreenKt.confirmSubmitButton,
                    )
                },
                dismissButton = { TextButton(onClick = { verifyTarget.value = null }, content = ComposableSingletonsGroupBuyProviderDraftsScreenKt.cancelConfirmButton) },
            )
        }
    }
}

// 待提交商家草稿：服务商代商家建的入驻草稿。
//
// 草稿卡片按状态提供动作：10 待确认可「输入验证码提交」「重发短信」「撤销」；
// 20 待提交可「提交入驻」「撤销」；其余状态仅展示。

// 状态筛选：-1=全部。
private const val DRAFT_STATUS_ALL = -1
/**
 * Values must match draft status codes because the selected tab is found by comparing them to the
 * model's filter; -1 is the all-drafts entry, and 30 covers every status that has no actions.
 */
internal val DRAFT_FILTERS: List<Pair<String, Int>> = listOf(
    "全部" to DRAFT_STATUS_ALL,
    "待确认" to 10,
    "待提交" to 20,
    "其他" to 30,
)

// 待确认草稿的确认码提示文案。
private const val DRAFT_CLAIM_COPIED = "确认码已复制，发给商家即可"
/**
 * Shown under the claim token on status-10 cards, next to the copy action whose toast is
 * DRAFT_CLAIM_COPIED.
 */
private const val DRAFT_CLAIM_HINT = "把确认码发给商家，商家在『商家中心 → 代提入驻确认』里输入即可完成确认"

private const val PICKER_DRAFT_LICENSE = "license"

/** 单条草稿卡：商家名 + 状态徽章 + 手机/地区/确认截止/创建时间 + 若有驳回原因 + 底部动作。 */
@Composable
internal fun DraftCard(
    draft: GroupBuyProviderDraft,
    acting: Boolean,
    onResend: () -> Unit,
    onCancel: () -> Unit,
    onSubmit: () -> Unit,
    onConfirmSubmit: () -> Unit,
    onCopyClaim: () -> Unit,
) {
    // Rows are added in a fixed order: name and status, phone, region, deadline, created time,
    // then rows that depend on status, the reject reason, the claim token and finally the actions.
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = draft.merchantName.ifBlank { "未命名商家" },
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // A blank statusText falls back to the raw code, e.g. status 40 with no text shows "状态
            // 40".
            GbMerchantStatusPill(
                text = draft.statusText.ifBlank { "状态 ${draft.status}" },
                color = gbProviderDraftStatusColor(draft.status),
            )
        }
        GbMerchantInfoRow(label = "商家手机", value = draft.contactMobile.ifBlank { "—" })
        // The region row is skipped only when both names are blank; with one blank, only the other
        // is joined, e.g. city "A" and district "" gives "A".
        if (draft.districtName.isNotBlank() || draft.cityName.isNotBlank()) {
            GbMerchantInfoRow(
                label = "所在地区",
                value = listOf(draft.cityName, draft.districtName).filter { it.isNotBlank() }.joinToString(" "),
            )
        }
        // The deadline and created time are always shown, for every status, through the same time
        // formatter.
        GbMerchantInfoRow(label = "确认截止", value = gbProviderTimeText(draft.expireTime))
        GbMerchantInfoRow(label = "创建时间", value = gbProviderTimeText(draft.createTime))
        // Confirm time is shown only for status 20, the state in which the merchant has already
        // confirmed.
        if (draft.status == 20) {
            // 商家已确认：显示确认时间。
            GbMerchantInfoRow(label = "商家确认于", value = gbProviderTimeText(draft.confirmTime))
        }
        // The audit text row needs status 30 and a non-blank text; other statuses never show it
        // even when the field is set.
        if (draft.status == 30 && draft.merchantAuditText.isNotBlank()) {
            // 平台审核结论。
            GbMerchantInfoRow(label = "平台审核", value = draft.merchantAuditText)
        }
        // The reject reason is checked for every status, so any draft carrying one shows it in the
        // accent color.
        if (draft.merchantRejectReason.isNotBlank()) {
            Text(
                text = "驳回原因：${draft.merchantRejectReason}",
                color = GroupBuyColors.accent,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
        // The claim token block appears only for status 10 with a non-blank token; a status-10
        // draft without a token shows its action row and nothing here.
        if (draft.status == 10) {
            // 待确认草稿：展示确认码，可复制发给商家本人确认。
            if (draft.claimToken.isNotBlank()) {
                // The label is given a fixed 84dp width and the token takes the remaining weight,
                // so a long token wraps instead of pushing the copy action off the row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "确认码", color = GroupBuyColors.subText, fontSize = 13.sp, modifier = Modifier.width(84.dp))
                    Text(text = draft.claimToken, color = GroupBuyColors.titleText, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.weight(1f))
                    Text(
                        text = "复制确认码",
                        color = GroupBuyColors.accent,
                        fontSize = 13.sp,
                        modifier = Modifier.groupBuyClickable(onClick = onCopyClaim).padding(start = 8.dp, top = 4.dp, bottom = 4.dp),
                    )
                }
                Text(text = DRAFT_CLAIM_HINT, color = GroupBuyColors.hintText, fontSize = 12.sp, lineHeight = 17.sp)
            }
        }
        // 待确认 / 待提交才有动作；其余仅展示。
        if (draft.status == 10 || draft.status == 20) {
            // The row is built only for status 10 or 20, and within it the two status branches
            // never both apply, so revoke always follows exactly one status-specific action group.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                if (draft.status == 10) {
                    // 待确认：输入验证码提交或重发短信。
                    DraftAction("输入验证码提交", color = GroupBuyColors.accent, enabled = !acting, onClick = onConfirmSubmit)
                    // Resend is disabled by the same acting flag as the other actions, so no
                    // second request for this draft can start while one is running.
                    DraftAction("重发短信", color = GroupBuyColors.accent, enabled = !acting, onClick = onResend)
                }
                if (draft.status == 20) {
                    // Submit only opens the no-code dialog, because a status-20 draft is already
                    // confirmed by the merchant.
                    DraftAction("提交入驻", color = GroupBuyColors.accent, enabled = !acting, onClick = onSubmit)
                }
                // 两种状态都可撤销
                DraftAction("撤销", color = GroupBuyColors.subText, enabled = !acting, onClick = onCancel)
            }
        }
    }
}

/**
 * A disabled action is greyed out and gets no click modifier at all, so taps do nothing rather
 * than reaching the handler.
 */
@Composable
private fun DraftAction(text: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        color = if (enabled) color else GroupBuyColors.hintText,
        fontSize = 13.sp,
        modifier = Modifier
            .padding(vertical = 4.dp)
            .then(if (enabled) Modifier.groupBuyClickable(onClick) else Modifier),
    )
}

/** 表单卡：圆角卡片背景包一组表单行。 */
@Composable
internal fun FormCard(content: @Composable () -> Unit) {
    // Padding is applied after the rounded background, so the background fills the whole card and
    // the content sits inset within it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        content = { content() },
    )
}

/**
 * 图片上传行：点击选图上传；上传中不可点击并显示上传中文案；已上传时显示「已上传」与清除。
 */
@Composable
internal fun UploadRow(url: String, uploading: Boolean, onPick: () -> Unit, onClear: () -> Unit) {
    // The upload box shows exactly one of three labels, and the uploaded and clear texts appear
    // only once a URL exists.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .height(46.dp).width(120.dp)
                .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                .border(0.5.dp, GroupBuyColors.divider, RoundedCornerShape(10.dp))
                .then(if (uploading) Modifier else Modifier.groupBuyClickable(onClick = onPick)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = when {
                    // The uploading state is checked first, so a replacement upload shows "上传中…"
                    // even though the old URL is still set.
                    uploading -> "上传中…"
                    url.isNotBlank() -> "重新上传"
                    else -> "上传图片"
                },
                color = if (url.isNotBlank()) GroupBuyColors.accent else GroupBuyColors.subText,
                fontSize = 13.sp,
            )
        }
        // The uploaded mark and clear action depend only on the URL, so clear stays tappable
        // during a replacement upload.
        if (url.isNotBlank()) {
            Spacer(Modifier.width(12.dp))
            Text(text = "已上传", color = Color(0xFF16A34A), fontSize = 12.sp)
            Spacer(Modifier.width(12.dp))
            Text(
                text = "清除",
                color = GroupBuyColors.subText,
                fontSize = 12.sp,
                modifier = Modifier.groupBuyClickable(onClick = onClear),
            )
        }
    }
}

/** 主营类目选择底部面板：点选一项后关闭。 */
@Composable
internal fun CategorySheet(
    categories: List<GroupBuyCategory>,
    selectedId: String,
    onDismiss: () -> Unit,
    onPick: (GroupBuyCategory) -> Unit,
) {
    // The sheet supplies dismiss to its content, and each row calls onPick before dismiss, so the
    // choice is delivered before the sheet closes.
    AppBottomSheet(title = "选择主营类目", onDismiss = onDismiss) { dismiss ->
        Column(
            modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
        ) {
            // The empty hint is drawn when the list is empty, and the loop that follows then adds
            // no rows.
            if (categories.isEmpty()) {
                GbProviderEmpty(text = "暂无可选类目")
            }
            categories.forEach { cat ->
                val picked = cat.id == selectedId
                Text(
                    text = cat.name,
                    color = if (picked) GroupBuyColors.accent else GroupBuyColors.titleText,
                    fontSize = 15.sp,
                    fontWeight = if (picked) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier
                        .fillMaxWidth()
                        .groupBuyClickable { onPick(cat); dismiss() }
                        .padding(vertical = 12.dp),
                )
            }
        }
    }
}

// 地区文案：城市 · 区县，均为空时退回地区编码。
internal fun gbProviderRegionBusinessText(region: GroupBuyProviderRegionBusiness?): String {
    // Both a null argument and a null inner region return the dash at once.
    val reg = region?.region ?: return "—"
    // Blank parts are dropped before joining, e.g. city "X" with district "" gives "X" with no
    // separator.
    val area = listOf(reg.city, reg.district).filter { it.isNotBlank() }.joinToString(" · ")
    // Only when both city and district are blank does the raw region code show.
    return area.ifBlank { reg.regionCode }
}

// 身份证号格式校验：18 位；前 17 位为数字，末位为数字或 X。
internal fun gbDraftValidIdNo(raw: String): Boolean {
    // The length is checked first, so any input not exactly 18 characters is rejected before the
    // characters are read.
    if (raw.length != 18) return false
    val body = raw.take(17)
    if (!body.all { it.isDigit() }) return false
    val last = raw.last()
    // Only an uppercase X is allowed as the last character; seventeen digits followed by a
    // lowercase x returns false.
    return last.isDigit() || last == 'X'
}
