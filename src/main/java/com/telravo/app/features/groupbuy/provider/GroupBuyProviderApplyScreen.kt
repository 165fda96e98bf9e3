/*
 * Renders the application page for a group-buy service provider and drives it entirely from a
 * screen model's flows. Content collects the loading, data, error, upload, submit and navigation
 * flags, then works out an audit status from them. That status picks either the editable form or
 * the read-only summary, with a status card above and a bind card below. Form fields read their
 * values from model flows and send every edit back through a model handler, so the model holds all
 * form state and the UI only mirrors it. An image picker and a region picker are drawn over the
 * page, driven by the model's picker target and a local flag.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.KeepMerchantFlowScreen
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.text.BasicTextField
import com.telravo.app.api.model.GroupBuyProviderApplyData
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantAgreementRow
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.webview.ProtocolWebScreen
import androidx.compose.runtime.State
import com.telravo.app.api.model.GroupBuyProviderApplyDetail
import com.telravo.app.features.merchant.components.MerchantField
import androidx.compose.ui.text.input.KeyboardType

/**
 * 服务商入驻页。
 *  - 审核状态为 0 或 20 时展示可编辑的申请表单；
 *  - 其余状态只读展示入驻信息。
 * 页面顶部为状态卡片，下方附绑定 App 卡片。
 */
class GroupBuyProviderApplyScreen : Screen {
    /**
     * Every model flow is collected at the top of Content, so any emission recomposes the page;
     * rememberScreenModel creates the model once for this screen instead of on each recomposition.
     */
    @Composable
    override fun Content() {
        val vm = rememberScreenModel { GroupBuyProviderApplyScreenModel() }
        val loading by vm.loading.collectAsState()
        val data by vm.data.collectAsState()
        val me by vm.me.collectAsState()
        val error by vm.error.collectAsState()
        val submitting by vm.submitting.collectAsState()
        val uploading by vm.uploading.collectAsState()
        val pickerTarget by vm.pickerTarget.collectAsState()
        val expired by vm.expired.collectAsState()
        val goWorkbench by vm.goWorkbench.collectAsState()
        // 地区选择器是否显示
        var regionPickerVisible by remember { mutableStateOf(false) }

        KeepMerchantFlowScreen("gb_provider_apply")
        // Each effect restarts when its flag changes and navigates only once the flag is true;
        // replace swaps this screen out rather than pushing, so going back from the login or
        // workbench screen does not return here.
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen()) }
        LaunchedEffect(goWorkbench) { if (goWorkbench) AppNavigator.replace(GroupBuyProviderWorkbenchScreen()) }

        // The outer Box lets the picker sheets below draw over the whole page, not inside the
        // scrolling column.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
                GroupBuyTopBar(
                    title = "服务商入驻",
                    onBack = { AppNavigator.pop() }
                )
                // While loading, the spinner takes the weight(1f) slot, so the top bar stays at
                // the top and the body fills the remaining height.
                if (loading) {
                    GroupBuyLoading(modifier = Modifier.weight(1f))
                } else {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The provider record's status wins over the application's, and with
                        // neither present the page uses 0, meaning not yet submitted. Example:
                        // provider null and apply.auditStatus 20 gives 20, which is editable and
                        // lets the reject reason show.
                        val status = data?.provider?.auditStatus ?: data?.apply?.auditStatus ?: 0
                        // orEmpty turns a missing reason into an empty string, which StatusCard
                        // treats as blank and hides.
                        val reject = data?.apply?.rejectReason.orEmpty()
                        val editable = status == 0 || status == 20  // 仅状态 0 / 20 可编辑
                        // 入驻地区文本，缺省显示破折号
                        val regionText = data?.region?.let { gbProviderRegionText(it) } ?: "—"

                        // The status card is drawn even while data is null; it then shows status 0
                        // and the dash as region text.
                        StatusCard(
                            auditStatus = status, rejectReason = reject, regionText = regionText,
                            onGoWorkbench = { vm.openWorkbench() }, onLogout = { vm.logout() }
                        )
                        // Retry calls load again. The same error string is also passed into
                        // EditableForm, which prints it above the agreement row.
                        if (error.isNotBlank()) {
                            MerchantErrorLine(error)
                            MerchantPrimaryButton(text = "重试", onClick = { vm.load() })
                        }

                        // 可编辑状态显示表单，否则只读展示
                        if (data != null) {
                            // data is a delegated state property, so Kotlin cannot smart-cast it
                            // after the null check; the !! below reads it again and relies on that
                            // check.
                            if (editable) {
                                EditableForm(
                                    model = vm, data = data!!, error = error, uploading = uploading,
                                    submitting = submitting, onPickRegion = { regionPickerVisible = true }
                                )
                            } else {
                                ReadonlySummary(data = data!!)
                            }
                            // The sending and error flows are collected here, while the countdown
                            // is passed as it is for BindAppCard to read itself.
                            BindAppCard(
                                me = me,
                                sending = vm.bindSending.collectAsState().value,
                                countdown = vm.bindCountdown,
                                error = vm.bindError.collectAsState().value,
                                onSendCode = { phone -> vm.sendBindCode(phone) },
                                onBind = { phone, code -> vm.bindApp(phone, code) }
                            )
                        }
                        // The trailing spacer adds room after the last card, on top of the
                        // column's 12dp spacing.
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
            }
            // 图片选取
            pickerTarget?.let { tgt ->
                val max = if (tgt == PICKER_LICENSE) 1 else 9
                // The license target allows one photo and any other target, industry permits
                // included, allows nine. Camera and video taps only cancel the picker, so images
                // come only from photos picked in the sheet.
                IosStyleImagePickerSheet(
                    visible = true,
                    onDismiss = { vm.cancelPicker() },
                    onCameraClick = { vm.cancelPicker() },
                    onVideoCameraClick = { vm.cancelPicker() },
                    onConfirm = { photos -> vm.onPhotosPicked(photos) },
                    confirmText = "上传",
                    maxSelectCount = max
                )
            }
            // 地区选择器
            if (regionPickerVisible) {
                // Picking a region only forwards it to the model; the local flag is cleared only
                // through onDismiss.
                GroupBuyProviderRegionPickerSheet(
                    onDismiss = { regionPickerVisible = false },
                    onPicked = { r -> vm.setRegion(r) }
                )
            }
        }
    }
}

/**
 * 入驻状态卡。展示审核状态、服务区县、驳回原因、操作按钮。
 */
@Composable
private fun StatusCard(
    auditStatus: Int,
    rejectReason: String,
    regionText: String,
    onGoWorkbench: () -> Unit,
    onLogout: () -> Unit
) {
    // StatusCard holds no state: everything comes from its parameters, and both actions are
    // callbacks supplied by Content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "入驻状态",
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                gbProviderAuditText(auditStatus),
                modifier = Modifier
                    .background(GroupBuyColors.tagBg, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = gbProviderAuditColor(auditStatus),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        Text(
            "服务区县：$regionText",
            color = GroupBuyColors.subText,
            fontSize = 13.sp
        )
        // Known codes are 0 not submitted, 10 in review, 20 rejected, 30 approved and 40 disabled.
        // Any other code gives an empty hint, and that Text still takes its slot in the column.
        val hint = when (auditStatus) {
            0 -> "尚未提交入驻资料。上传营业执照并填写主体信息后提交审核。"
            10 -> "资料已提交，平台审核中。审核通过前不能修改，也不能拓展商家。"
            20 -> "资料未通过审核，请按驳回原因修改后重新提交。"
            30 -> "审核已通过，可以在服务区县内拓展商家、代商家提交入驻。"
            40 -> "服务商已被平台停用，如有疑问请联系客服。"
            else -> ""
        }
        Text(
            text = hint,
            color = GroupBuyColors.hintText,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
        // The reject box shows only for status 20 with a non-blank reason, so a reason left on
        // another status is not displayed.
        if (auditStatus == 20 && !rejectReason.isBlank()) {
            Text(
                text = "驳回原因：$rejectReason",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GroupBuyColors.accentSoft, RoundedCornerShape(8.dp))
                    .padding(10.dp),
                color = GroupBuyColors.accent,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
        // Only approved (30) offers the workbench button and only disabled (40) offers logout;
        // every other status shows no action button.
        when (auditStatus) {
            30 -> MerchantPrimaryButton(
                text = "进入服务商工作台",
                onClick = onGoWorkbench
            )
            40 -> MerchantPrimaryButton(
                text = "退出登录",
                onClick = onLogout
            )
            else -> Unit
        }
    }
}

/**
 * Picker target keys; Content compares pickerTarget with PICKER_LICENSE to choose the photo limit.
 */
private const val PICKER_INDUSTRY = "industry"

private const val PICKER_LICENSE = "license"

/** Editable application form: subject, qualification, contact, settlement and service-area sections. */
@Composable
private fun EditableForm(
    model: GroupBuyProviderApplyScreenModel,
    data: GroupBuyProviderApplyData,
    error: String,
    uploading: Boolean,
    submitting: Boolean,
    onPickRegion: () -> Unit,
) {
    val apply = data.apply
    // Every field value is collected from the model, and each edit goes back through a model
    // handler. This composable keeps no form state of its own, so a recomposition never loses
    // input.
    val providerType by model.providerType.collectAsState()
    val companyName by model.companyName.collectAsState()
    val creditCode by model.creditCode.collectAsState()
    val legalName by model.legalName.collectAsState()
    val legalIdNo by model.legalIdNo.collectAsState()
    val licenseUrl by model.licenseUrl.collectAsState()
    val licenseExpireDate by model.licenseExpireDate.collectAsState()
    val industryUrls by model.industryUrls.collectAsState()
    val contactName by model.contactName.collectAsState()
    val contactMobile by model.contactMobile.collectAsState()
    val email by model.email.collectAsState()
    val address by model.address.collectAsState()
    val bankName by model.bankName.collectAsState()
    val branch by model.branch.collectAsState()
    val accountName by model.accountName.collectAsState()
    val accountNo by model.accountNo.collectAsState()
    val formRegionCode by model.formRegionCode.collectAsState()
    val formRegionName by model.formRegionName.collectAsState()
    val agreed by model.agreed.collectAsState()

    GbProviderFormTitle("主体信息")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        MerchantFormRow("主体类型") {
            // The tabs receive the State object itself and read its value inside, rather than
            // using the providerType collected above.
            EditableFormProviderTabs(model, model.providerType.collectAsState())
        }
        MerchantFormRow("主体名称") {
            // These inputs have no placeholder, and every keystroke calls the matching model
            // handler with the full new text.
            BasicTextField(
                value = companyName,
                onValueChange = model::onCompanyNameChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("信用代码") {
            BasicTextField(
                value = creditCode,
                onValueChange = model::onCreditCodeChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("法人/经营者") {
            BasicTextField(
                value = legalName,
                onValueChange = model::onLegalNameChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("身份证号") {
            BasicTextField(
                value = legalIdNo,
                onValueChange = model::onLegalIdNoChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("详细地址") {
            BasicTextField(
                value = address,
                onValueChange = model::onAddressChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
    }

    GbProviderFormTitle("资质材料")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The heading switches to uploaded once licenseUrl is non-blank; a blank URL counts as not
        // uploaded.
        Text(
            if (licenseUrl.isBlank()) "营业执照（必传）" else "营业执照（已上传）",
            color = GroupBuyColors.titleText,
            fontSize = 13.sp,
        )
        // Tapping anywhere in the box asks the model to pick a license image; the box stays
        // clickable while an upload is running.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                .groupBuyClickable { model.pickLicense() }
                .padding(vertical = 20.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // uploading is checked first, so during any upload this reads as uploading even
                // when a license is already saved.
                Text(
                    when {
                        uploading -> "上传中…"
                        licenseUrl.isNotBlank() -> "重新上传营业执照"
                        else -> "点击上传营业执照"
                    },
                    color = if (uploading) GroupBuyColors.hintText else GroupBuyColors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    "支持 JPG / PNG，建议横向拍摄、文字清晰",
                    modifier = Modifier.padding(top = 4.dp),
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp,
                )
            }
        }
        MerchantFormRow("执照有效期") {
            // The expiry date is free text; nothing in this form checks its format.
            BasicTextField(
                value = licenseExpireDate,
                onValueChange = model::onLicenseExpireChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        // The heading shows the number of stored URLs; for example, three stored permits read as
        // 已上传 3 张.
        Text(
            if (industryUrls.isEmpty()) "行业许可证（选填，餐饮/食品等特殊行业需上传）"
            else "行业许可证（已上传 ${industryUrls.size} 张）",
            color = GroupBuyColors.titleText,
            fontSize = 13.sp,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                .groupBuyClickable { model.pickIndustry() }
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Both upload boxes read the same uploading flag, so an upload of either kind shows
            // both as busy.
            Text(
                if (uploading) "上传中…" else "点击上传行业许可证（最多 9 张）",
                color = if (uploading) GroupBuyColors.hintText else GroupBuyColors.accent,
                fontSize = 13.sp,
            )
        }
        // The clear action appears only when at least one permit URL is stored, and it removes all
        // of them through the model.
        if (industryUrls.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "清空",
                    modifier = Modifier.groupBuyClickable { model.clearIndustry() },
                    color = GroupBuyColors.subText,
                    fontSize = 12.sp,
                )
            }
        }
    }

    GbProviderFormTitle("联系方式")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        MerchantFormRow("联系人") {
            BasicTextField(
                value = contactName,
                onValueChange = model::onContactNameChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("手机号") {
            BasicTextField(
                value = contactMobile,
                onValueChange = model::onContactMobileChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("邮箱") {
            BasicTextField(
                value = email,
                onValueChange = model::onEmailChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
    }

    GbProviderFormTitle("结算账户")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        MerchantFormRow("开户银行") {
            BasicTextField(
                value = bankName,
                onValueChange = model::onBankNameChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("开户支行") {
            BasicTextField(
                value = branch,
                onValueChange = model::onBranchChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("开户名") {
            BasicTextField(
                value = accountName,
                onValueChange = model::onAccountNameChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("银行账号") {
            BasicTextField(
                value = accountNo,
                onValueChange = model::onAccountNoChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
    }

    GbProviderFormTitle("服务区县")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            // The region can only be picked while none is set yet.
            .then(if (formRegionCode.isBlank()) Modifier.groupBuyClickable(onPickRegion) else Modifier)
            .padding(horizontal = 14.dp, vertical = 14.dp),
    ) {
        // Shows the picked name, or a grey prompt while the name is blank. Name and code are
        // separate flows, so the prompt follows the name and the click handling follows the code.
        Text(
            formRegionName.ifBlank { "请选择服务区县" },
            color = if (formRegionName.isBlank()) GroupBuyColors.hintText else GroupBuyColors.titleText,
            fontSize = 15.sp,
        )
        // The hint follows the code: with none set it warns that the area cannot be changed after
        // submitting; once set it says the area is locked until approval.
        Text(
            if (formRegionCode.isBlank()) "提交后不可自行修改服务范围" else "审核通过前不可更改服务范围",
            modifier = Modifier.padding(top = 4.dp),
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
        )
    }

    // This is the same error string that Content already shows under the status card.
    MerchantErrorLine(error)

    // The title falls back to the default text both when the agreement or its title is null and
    // when the title is blank; the link handler repeats the same expression for the web page
    // title.
    MerchantAgreementRow(
        data.agreement?.title?.ifBlank { "示例团购服务商合作协议" } ?: "示例团购服务商合作协议",
        agreed,
        { model.setAgreed(it) },
        {
            // The path falls back the same way: a null agreement, a null url and a blank url all
            // give the default agreement path.
            val path = data.agreement?.url?.ifBlank { "/agreements/groupbuy-provider-service" }
                ?: "/agreements/groupbuy-provider-service"
            // A path starting with "http", which also covers "https", is used as a full URL. Any
            // other path is appended to the API base URL; for example, the default path becomes
            // baseUrl followed by /agreements/groupbuy-provider-service.
            val url = if (path.startsWith("http")) path else AppConfig.Api.baseUrl + path
            val title = data.agreement?.title?.ifBlank { "示例团购服务商合作协议" } ?: "示例团购服务商合作协议"
            AppNavigator.push(ProtocolWebScreen(url, title))
        },
    )

    // The button is enabled only when nothing is submitting or uploading and the agreement is
    // ticked; agreed but still uploading leaves it disabled. No field checks happen here, so
    // submit sends whatever the model currently holds.
    MerchantPrimaryButton(
        "提交入驻资料",
        enabled = !submitting && !uploading && agreed,
        loading = submitting,
        onClick = { model.submit() },
    )

    Text(
        "提交后平台会在 1～3 个工作日内审核；审核期间不可修改。虚假资料会被驳回并可能停止服务商资格。",
        color = GroupBuyColors.hintText,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

/** Provider-type tabs: 企业 = 1, 个体工商户 = 2. */
@Composable
private fun EditableFormProviderTabs(
    model: GroupBuyProviderApplyScreenModel,
    state: State<Int>,
) {
    // Both tabs split the row equally. A providerType other than 1 or 2 leaves neither tab
    // selected until the user taps one.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        GbProviderTab(
            text = "企业",
            selected = state.value == 1,
            onClick = { model.setProviderType(1) },
            modifier = Modifier.weight(1f),
        )
        GbProviderTab(
            text = "个体工商户",
            selected = state.value == 2,
            onClick = { model.setProviderType(2) },
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun EditableFormBusinessNameField(
    model: GroupBuyProviderApplyScreenModel,
    state: State<String>,
) {
    // Reads the current value from the State and sends edits to the company-name handler, with the
    // business-license name as placeholder.
    val businessName = state.value
    MerchantField(businessName, { model.onCompanyNameChange(it) }, "营业执照上的名称")
}

@Composable
private fun EditableFormCreditCodeField(
    model: GroupBuyProviderApplyScreenModel,
    state: State<String>,
) {
    val creditCode = state.value
    // Edits go to the credit-code handler; the placeholder asks for the 18-character code, but
    // length is not enforced here.
    MerchantField(creditCode, { model.onCreditCodeChange(it) }, "18 位统一社会信用代码")
}

@Composable
private fun EditableFormPersonNameField(
    model: GroupBuyProviderApplyScreenModel,
    state: State<String>,
) {
    val personName = state.value
    // Edits go to the legal-name handler, with the ID-card name as placeholder.
    MerchantField(personName, { model.onLegalNameChange(it) }, "身份证姓名")
}

@Composable
private fun EditableFormLegalIdNoField(
    model: GroupBuyProviderApplyScreenModel,
    detail: GroupBuyProviderApplyDetail?,
    state: State<String>,
) {
    // A null detail or a blank masked value counts as no saved ID, and the placeholder then asks
    // for an 18-digit number. When a masked ID exists, both the placeholder and the note below say
    // that an empty field keeps the saved one.
    val legalIdNo = state.value
    val masked = detail?.legalIdNoMasked
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MerchantField(
            legalIdNo,
            { model.onLegalIdNoChange(it) },
            if (!masked.isNullOrBlank()) "留空表示不修改" else "18 位身份证号",
        )
        // A saved ID exists: show its masked form and that an empty field keeps it.
        if (!masked.isNullOrBlank()) {
            Text(
                text = "已保存：$masked，留空不修改",
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
            )
        }
    }
}

// Input fields of the editable form: business address, validity date, contact name,
// contact phone, settlement email, bank name, bank branch and account name.
// Each field reads its current value from the state and writes changes back to the model.
@Composable
private fun addressDetailField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = state.value
    // remember(model) keeps one bound handler reference while the model instance stays the same,
    // so MerchantField receives the same callback across recompositions instead of a new reference
    // each time.
    val onValue = remember(model) { model::onAddressChange }
    // The placeholder asks for at least five characters, but length is not checked in this
    // composable.
    MerchantField(value, onValue, "经营场所详细地址（≥5 字）")
}

@Composable
private fun validityField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = state.value
    val onValue = remember(model) { model::onLicenseExpireChange }
    // The placeholder shows the date format and says a license valid long-term may be left blank.
    MerchantField(value, onValue, "如 2030-12-31；长期有效可留空")
}

@Composable
private fun contactNameField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = state.value
    val onValue = remember(model) { model::onContactNameChange }
    MerchantField(value, onValue, "联系人姓名")
}

@Composable
private fun contactPhoneField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = state.value
    val onValue = remember(model) { model::onContactMobileChange }
    // Opens a phone keyboard; the number itself is not validated here.
    MerchantField(value, onValue, "联系人手机号", keyboardType = KeyboardType.Phone)
}

@Composable
private fun settlementEmailField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = state.value
    val onValue = remember(model) { model::onEmailChange }
    // Opens an email keyboard, and the placeholder marks the field as optional.
    MerchantField(value, onValue, "选填，用于接收结算通知", keyboardType = KeyboardType.Email)
}

@Composable
private fun bankNameField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = state.value
    val onValue = remember(model) { model::onBankNameChange }
    MerchantField(value, onValue, "如 中国工商银行")
}

@Composable
private fun bankBranchField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = state.value
    val onValue = remember(model) { model::onBranchChange }
    // The placeholder marks the branch as optional.
    MerchantField(value, onValue, "选填，如 杭州西湖支行")
}

@Composable
private fun accountNameField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = state.value
    val onValue = remember(model) { model::onAccountNameChange }
    // The placeholder asks for the account name to match the subject name, but this composable
    // does not compare the two.
    MerchantField(value, onValue, "与主体名称一致")
}
