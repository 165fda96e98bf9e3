/*
 * Shows the group-buy merchant onboarding page and switches between an editable application form
 * and read-only audit views, based on the audit status that GroupBuyMerchantApplyScreenModel
 * loads. Content collects each of the model's state flows. It works out the account-binding gates
 * from the loaded data, then passes plain values and model callbacks down to the stateless
 * composables below. Form edits go back to the model as functions that turn the current form into
 * the next one, through onUpdate. The image picker sheet and the category dialog are overlays that
 * depend on the model's pickerTarget and categoryPicker flags. CategoryPickerDialog and
 * categoryDisplayName both walk the same two-level category tree.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.KeepMerchantFlowScreen
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import com.telravo.app.features.profile.settings.RealNameAuthScreen
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyMerchantApplyData
import com.telravo.app.api.model.GroupBuyMerchantCategoryNode
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantAgreementRow
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantSecondaryButton
import com.telravo.app.features.webview.ProtocolWebScreen

/** 商家入驻申请页 / 申请结果页。 */
class GroupBuyMerchantApplyScreen : Screen {
    @Composable
    override fun Content() {
        // The screen model is remembered for this screen, so recomposition does not create a new
        // one; every value below is read from its flows and redrawn when a flow emits.
        val screenModel = rememberScreenModel { GroupBuyMerchantApplyScreenModel() }
        val loading by screenModel.loading.collectAsState()
        val data by screenModel.data.collectAsState()
        val form by screenModel.form.collectAsState()
        val categories by screenModel.categories.collectAsState()
        val submitting by screenModel.submitting.collectAsState()
        val uploadingLicense by screenModel.uploadingLicense.collectAsState()
        val uploadingIndustry by screenModel.uploadingIndustry.collectAsState()
        val pickerTarget by screenModel.pickerTarget.collectAsState()
        val categoryPicker by screenModel.categoryPicker.collectAsState()
        val error by screenModel.error.collectAsState()
        val notice by screenModel.notice.collectAsState()
        val expired by screenModel.expired.collectAsState()
        val agreed by screenModel.agreed.collectAsState()
        KeepMerchantFlowScreen("gb_merchant_apply")

        // 登录失效时回到商家登录页。
        LaunchedEffect(expired) {
            // The effect is keyed on expired, so it restarts only when the flag changes, and the
            // redirect happens the first time the flag is true.
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }

        // 重新回到栈顶时（首次除外）刷新授权绑定状态。
        val isTop = LocalIsTopScreen.current
        // firstTop is remembered across recompositions. It lets the effect below ignore the first
        // time the screen is on top, which is its initial display, so refreshBinding runs only
        // when the user comes back to this page.
        var firstTop by remember { mutableStateOf(true) }
        // Trace: first show gives isTop = true, so firstTop is cleared and nothing else happens;
        // pushing the bind screen gives false, so the effect returns at once; popping back gives
        // true again, so refreshBinding runs.
        LaunchedEffect(isTop) {
            if (!isTop) return@LaunchedEffect
            if (firstTop) {
                firstTop = false
                return@LaunchedEffect
            }
            screenModel.refreshBinding()
        }
        // The menu's refresh action does a full load, not just a binding refresh.
        MiniProgramMenuActions(MiniProgramMenuAction("刷新", onClick = { screenModel.load() }))
        Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = "团购商家入驻", onBack = { AppNavigator.pop() })
            when {
                // The full-page spinner appears only while nothing has loaded yet; a reload that
                // starts with data present keeps the current content on screen.
                loading && data == null -> GroupBuyLoading(modifier = Modifier.weight(1f))
                // Data is null and nothing is loading, so the load failed or returned nothing; the
                // model's error text is shown, or a generic message if that text is blank.
                data == null -> Box(Modifier.weight(1f)) {
                    GroupBuyEmptyView(
                        message = error.ifBlank { "加载入驻信息失败" },
                        actionText = "重试",
                        onAction = { screenModel.load() },
                    )
                }
                else -> {
                    // The two branches above already handle data == null, so the assertion holds
                    // here.
                    val apply = data!!
                    val auditStatus = apply.auditStatus
                    // 未绑定 → 先绑定；已绑定未实名 → 先实名；两者都满足才可提交表单。
                    val needDouynBind = apply.appBinding?.bound != true
                    // A null appBinding counts as unbound, which turns on only the bind gate; with
                    // bound = true and realnameOk = null, only the real-name gate is on and
                    // canSubmitForm is false.
                    val needDouynRealname = apply.appBinding?.bound == true && apply.appBinding?.realnameOk != true
                    val canSubmitForm = apply.appBinding?.bound == true && apply.appBinding?.realnameOk == true
                    // Only the non-blank userNo and nickname are joined, e.g. "A / B", or "A" when
                    // only one is set; if both are missing the joined string is empty and the
                    // generic account label is used.
                    val boundAccountLabel = listOfNotNull(
                        apply.appBinding?.userNo?.takeIf(String::isNotBlank),
                        apply.appBinding?.nickname?.takeIf(String::isNotBlank),
                    ).joinToString(" / ").ifBlank { "该荟音账号" }
                    // weight(1f) gives the scrolling column all the height left under the top bar,
                    // so verticalScroll has a bounded height to scroll within.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        when (auditStatus) {
                            // 10 审核中 → 进度页；30 已通过 → 结果页；40 停用 → 只读停用说明；其余 → 入驻表单。
                            10 -> PendingContent(
                                data = apply,
                                onRefresh = { screenModel.load() },
                                onQualification = { AppNavigator.push(GroupBuyMerchantQualificationScreen()) },
                            )
                            30 -> ApprovedContent(
                                data = apply,
                                onWorkbench = { AppNavigator.replace(GroupBuyMerchantWorkbenchScreen()) },
                                onQualification = { AppNavigator.push(GroupBuyMerchantQualificationScreen()) },
                            )
                            // The disabled view passes no callbacks, so status 40 shows no action
                            // buttons at all.
                            40 -> DisabledContent(data = apply)
                            else -> ApplyFormContent(
                                form = form, data = apply, categoryName = categoryDisplayName(categories, form.mainCategoryId),
                                submitting = submitting, uploadingLicense = uploadingLicense, uploadingIndustry = uploadingIndustry,
                                error = error, notice = notice,
                                agreed = agreed, onAgreedChange = { screenModel.setAgreed(it) },
                                onUpdate = screenModel::updateForm, onSubmit = { screenModel.submit() },
                                onPickLicense = screenModel::pickLicense, onPickIndustry = screenModel::pickIndustry,
                                onRemoveIndustry = screenModel::removeLastIndustry,
                                onOpenCategory = screenModel::openCategoryPicker,
                                onQualification = { AppNavigator.push(GroupBuyMerchantQualificationScreen()) },
                                bindingReady = canSubmitForm,
                                needsBind = needDouynBind,
                                bindUnverified = needDouynRealname,
                                bindingLabel = boundAccountLabel,
                                onBind = { AppNavigator.push(GroupBuyMerchantBindScreen()) },
                                onRealname = { AppNavigator.push(RealNameAuthScreen()) },
                            )
                        }
                    }
                }
            }
        }
        // 复用聊天图片选择 Sheet：营业执照最多 1 张，其余最多 9 张。
        if (pickerTarget != null) {
            val maxCount = if (pickerTarget == "license") 1 else 9
            // Only onConfirm hands the chosen photos to onPhotosPicked; dismiss, camera and
            // video-camera taps all just call cancelPicker, which closes the sheet without
            // uploading.
            IosStyleImagePickerSheet(
                visible = true,
                onDismiss = { screenModel.cancelPicker() },
                onCameraClick = { screenModel.cancelPicker() },
                onVideoCameraClick = { screenModel.cancelPicker() },
                onConfirm = screenModel::onPhotosPicked,
                confirmText = "上传",
                maxSelectCount = maxCount,
            )
        }
        // 主营类目单选 Dialog。
        if (categoryPicker) {
            // The dialog highlights form.mainCategoryId. Selecting and dismissing both go back to
            // the model, whose categoryPicker flag decides whether the dialog stays on screen.
            CategoryPickerDialog(
                categories = categories,
                selectedId = form.mainCategoryId,
                onDismiss = screenModel::closeCategoryPicker,
                onSelect = screenModel::selectCategory,
            )
        }
    }
}

/**
 * Approved view: the applied summary, then a primary button to the workbench and a secondary one
 * to the qualification materials.
 */
@Composable
fun ApprovedContent(
    data: GroupBuyMerchantApplyData,
    onWorkbench: () -> Unit,
    onQualification: () -> Unit
) {
    AppliedSummary(data = data)
    Spacer(Modifier.height(4.dp))
    MerchantPrimaryButton(text = "进入商家工作台", onClick = onWorkbench)
    MerchantSecondaryButton(text = "查看资质材料", onClick = onQualification)
}

/**
 * Pending view: a non-blank rejectReason becomes the notice body; otherwise a default review-time
 * message is shown. Refresh reloads everything through the caller's callback.
 */
@Composable
fun PendingContent(
    data: GroupBuyMerchantApplyData,
    onRefresh: () -> Unit,
    onQualification: () -> Unit
) {
    MerchantNoticeBlock(
        title = "资料审核中",
        body = data.rejectReason.ifBlank {
            "平台正在审核你的入驻资料，通常 1-3 个工作日；审核通过后即可上架团购商品。"
        }
    )
    AppliedSummary(data = data)
    Spacer(Modifier.height(4.dp))
    MerchantSecondaryButton(text = "刷新审核状态", onClick = onRefresh)
    MerchantSecondaryButton(text = "查看资质材料", onClick = onQualification)
}

/**
 * Read-only view for a disabled merchant, with no buttons; rejectReason becomes the notice body
 * when it is non-blank.
 */
@Composable
fun DisabledContent(data: GroupBuyMerchantApplyData) {
    MerchantNoticeBlock(
        title = "商家已被平台停用",
        body = data.rejectReason.ifBlank { "如需恢复经营，请联系平台客服。" }
    )
    AppliedSummary(data = data)
}

@Composable
private fun AppliedSummary(data: GroupBuyMerchantApplyData) {
    // If data.apply is null, nothing is drawn here, and the status views show only their notice
    // and buttons.
    val apply = data.apply ?: return
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GbMerchantSectionTitle("入驻信息", modifier = Modifier.weight(1f))
            // The status pill text and color both come from the same auditStatus, so they always
            // describe the same state.
            GbMerchantStatusPill(text = gbMerchantAuditText(data.auditStatus), color = gbMerchantAuditColor(data.auditStatus))
        }
        GbMerchantInfoRow(label = "商家名称", value = apply.merchantName)
        GbMerchantInfoRow(label = "主体类型", value = gbMerchantSubjectTypeText(apply.subjectType))
        GbMerchantInfoRow(label = "主体名称", value = apply.companyName)
        GbMerchantInfoRow(label = "信用代码", value = apply.creditCode)
        GbMerchantInfoRow(label = "法人姓名", value = apply.legalName)
        GbMerchantInfoRow(label = "联系人", value = apply.contactName)
        GbMerchantInfoRow(label = "联系电话", value = apply.contactMobile)
        // Blank address parts are dropped before joining, e.g. province "A", city "", district
        // "C", address "D" gives "A C D" with no double space.
        GbMerchantInfoRow(
            label = "经营地址",
            value = listOf(apply.province, apply.city, apply.district, apply.address)
                .filter { it.isNotBlank() }.joinToString(" ")
        )
        // Audit time appears only when it is present, and the rejection row only when the reason
        // is non-blank.
        data.auditTime?.let { GbMerchantInfoRow(label = "审核时间", value = gbMerchantTimeText(it)) }
        if (data.rejectReason.isNotBlank()) {
            GbMerchantInfoRow(label = "驳回原因", value = data.rejectReason, valueColor = GroupBuyColors.accent)
        }
    }
}

/**
 * Stateless form: every edit is handed to onUpdate as a function from the current form to the
 * next, and the model's updateForm applies it. Field-level filtering happens inside these lambdas,
 * after FormField's own uppercase and length cap.
 */
@Composable
fun ApplyFormContent(
    form: GbMerchantApplyForm,
    data: GroupBuyMerchantApplyData,
    categoryName: String,
    submitting: Boolean,
    uploadingLicense: Boolean,
    uploadingIndustry: Boolean,
    error: String,
    notice: String,
    agreed: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onUpdate: ((GbMerchantApplyForm) -> GbMerchantApplyForm) -> Unit,
    onSubmit: () -> Unit,
    onPickLicense: () -> Unit,
    onPickIndustry: () -> Unit,
    onRemoveIndustry: () -> Unit,
    onOpenCategory: () -> Unit,
    onQualification: () -> Unit,
    bindingReady: Boolean,
    needsBind: Boolean,
    bindUnverified: Boolean,
    bindingLabel: String,
    onBind: () -> Unit,
    onRealname: () -> Unit
) {
    // The two gates exclude each other. The bind card appears when the account is unbound, and the
    // real-name card only when it is bound but unverified. When bindingReady is true neither card
    // appears, and that same flag also enables the submit button.
    if (needsBind) {
        BindingGateCard(
            title = "入驻前需绑定荟音账号",
            message = "入驻需绑定已完成实名认证的荟音账号，绑定后可用荟音号 + 荟音密码登录商家端。",
            actionText = "去绑定",
            onAction = onBind
        )
    } else if (bindUnverified) {
        BindingGateCard(
            title = "绑定的荟音账号未完成实名认证",
            message = "绑定的荟音账号（$bindingLabel）未完成实名认证，请先在荟音 App 完成实名认证后再提交入驻资料。",
            actionText = "去实名认证",
            onAction = onRealname
        )
    }

    val enumReason = data.rejectReason
    // Status 20 with a reason shows that reason as a failed-review notice. Status 20 without a
    // reason, or any other status that reaches the form, shows the generic instruction instead.
    if (data.auditStatus == 20 && enumReason.isNotBlank()) {
        MerchantNoticeBlock(title = "审核未通过", body = enumReason)
    } else {
        Text(
            text = "请填写真实有效的经营资料，提交后由平台审核。",
            color = GroupBuyColors.subText,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
    }

    // 主体信息
    GbMerchantCard {
        GbMerchantSectionTitle("主体信息")
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The chips set subjectType only to 1 or 2; any other value leaves both chips
            // unselected until the user taps one.
            SubjectTypeChip("企业", form.subjectType == 1) {
                onUpdate { current -> current.copy(subjectType = 1) }
            }
            SubjectTypeChip("个体工商户", form.subjectType == 2) {
                onUpdate { current -> current.copy(subjectType = 2) }
            }
        }
        // Positional FormField arguments are label, value, change callback and hint, in that
        // order.
        FormField("主体名称", form.companyName, { v ->
            onUpdate { current -> current.copy(companyName = v) }
        }, "与企业/个体户执照名称一致", maxLength = 128)
        // Trace: typing "ab 12-cd" is uppercased by FormField, cut to its default 64 characters,
        // then uppercased again, filtered to letters and digits and cut to 18 here, so the form
        // stores "AB12CD".
        FormField(
            label = "信用代码",
            value = form.creditCode,
            onValueChange = { v ->
                onUpdate { current ->
                    current.copy(
                        creditCode = v.uppercase()
                            .filter { it.isLetterOrDigit() }
                            .take(18)
                    )
                }
            },
            hint = "18 位统一社会信用代码",
            keyboard = KeyboardType.Ascii,
            uppercase = true
        )
        FormField("法人姓名", form.legalName, { v ->
            onUpdate { current -> current.copy(legalName = v) }
        }, "营业执照上的经营者姓名", maxLength = 64)
        // Only the 18-character cap applies, with no character filter, so a masked value the hint
        // mentions can be left as it is.
        FormField(
            label = "法人身份证",
            value = form.legalIdNo,
            onValueChange = { v -> onUpdate { current -> current.copy(legalIdNo = v) } },
            hint = "已提交过可保留掩码",
            keyboard = KeyboardType.Ascii,
            maxLength = 18
        )
    }

    GbMerchantCard {
        GbMerchantSectionTitle("证照资料")
        // Only digits and '-' are kept, and the value is cut to 10 characters, the length of
        // yyyy-MM-dd; e.g. "ab12-3" becomes "12-3". The date itself is not checked here.
        FormField(
            label = "执照有效期",
            value = form.licenseExpireDate,
            onValueChange = { v ->
                onUpdate { current ->
                    current.copy(
                        licenseExpireDate = v.filter { it.isDigit() || it == '-' }.take(10)
                    )
                }
            },
            hint = "可选，格式 yyyy-MM-dd",
            keyboard = KeyboardType.Number
        )
        // The "uploaded" state comes from licenseUrl alone; whether an upload is still running
        // comes from the separate uploadingLicense flag.
        UploadRow(
            label = "营业执照",
            uploaded = form.licenseUrl.isNotBlank(),
            uploading = uploadingLicense,
            onClick = onPickLicense
        )
        // The hint is set only once images exist. In UploadRow a non-blank hint outranks the
        // generic uploaded text but not the uploading text, so the count is shown except while an
        // upload runs.
        UploadRow(
            label = "行业许可证（选填）",
            uploaded = form.industryUrls.isNotEmpty(),
            uploading = uploadingIndustry,
            onClick = onPickIndustry,
            hint = if (form.industryUrls.isNotEmpty()) {
                "已上传 ${form.industryUrls.size} 张，点击继续添加"
            } else {
                ""
            }
        )
        // The clear link appears only when at least one industry image is in the form.
        if (form.industryUrls.isNotEmpty()) {
            Text(
                text = "清空行业许可证",
                color = GroupBuyColors.accent,
                fontSize = 12.sp,
                modifier = Modifier.groupBuyClickable(onRemoveIndustry)
            )
        }
    }

    // 联系人
    GbMerchantCard {
        GbMerchantSectionTitle("联系人")
        FormField("联系人", form.contactName, { v ->
            onUpdate { current -> current.copy(contactName = v) }
        }, "2-64 个字", maxLength = 64)
        // Digits only, capped at 11; FormField's default 64 cap never takes effect after this.
        FormField("联系电话", form.contactMobile, { v ->
            onUpdate { current -> current.copy(contactMobile = v.filter { it.isDigit() }.take(11)) }
        }, "接收入的手机号", keyboard = KeyboardType.Phone)
        FormField("邮箱", form.email, { v ->
            onUpdate { current -> current.copy(email = v) }
        }, "选填", keyboard = KeyboardType.Email)
    }

    // 地址
    GbMerchantCard {
        GbMerchantSectionTitle("经营地址")
        // Coordinates are kept as strings in the form. Here they are trimmed and parsed, and blank
        // or unparsable text becomes 0.0, e.g. " 30.5 " gives 30.5 and "" gives 0.0. Picked values
        // are turned back into text with gbAddressNumberText.
        GroupBuyAddressSection(
            value = form.run {
                GroupBuyPickedAddress(
                    province = province,
                    city = city,
                    district = district,
                    address = address,
                    cityCode = cityCode,
                    districtCode = districtCode,
                    lat = lat.trim().toDoubleOrNull() ?: 0.0,
                    lng = lng.trim().toDoubleOrNull() ?: 0.0,
                    poiName = poiName
                )
            },
            onValueChange = { picked ->
                onUpdate { current ->
                    current.copy(
                        province = picked.province,
                        city = picked.city,
                        district = picked.district,
                        address = picked.address,
                        cityCode = picked.cityCode,
                        districtCode = picked.districtCode,
                        lat = gbAddressNumberText(picked.lat),
                        lng = gbAddressNumberText(picked.lng),
                        poiName = picked.poiName
                    )
                }
            }
        )
    }

    // 结算信息
    GbMerchantCard {
        GbMerchantSectionTitle("结算信息")
        FormField("开户银行", form.bankName, { v ->
            onUpdate { current -> current.copy(bankName = v) }
        }, "如：中国工商银行")
        FormField("开户支行", form.branch, { v ->
            onUpdate { current -> current.copy(branch = v) }
        }, "选填")
        FormField("开户名", form.accountName, { v ->
            onUpdate { current -> current.copy(accountName = v) }
        }, "与执照主体一致")
        // Digits only, capped at 32. FormField's default 64 cap has already run, so it never
        // changes the result.
        FormField(
            "银行账号",
            form.accountNo,
            { v ->
                onUpdate { current -> current.copy(accountNo = v.filter { it.isDigit() }.take(32)) }
            },
            "已提交过可保留掩码",
            keyboard = KeyboardType.Number
        )
    }

    // 主营类目
    GbMerchantCard {
        GbMerchantSectionTitle("主营类目")
        // categoryName comes from categoryDisplayName, so it is blank only when no category id is
        // set; in that case the placeholder appears in the hint color.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                .groupBuyClickable(onOpenCategory)
                .padding(horizontal = 14.dp, vertical = 13.dp)
        ) {
            Text(
                text = categoryName.ifBlank { "请选择主营类目" },
                color = if (categoryName.isBlank()) GroupBuyColors.hintText else GroupBuyColors.titleText,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f)
            )
            Text(text = "选择", color = GroupBuyColors.accent, fontSize = 13.sp)
        }
    }

    // The agreement page URL is AppConfig.Api.baseUrl plus a fixed path, opened in
    // ProtocolWebScreen with the agreement title.
    MerchantAgreementRow(
        text = "荟音团购商家入驻协议",
        checked = agreed,
        onCheckedChange = onAgreedChange,
        onOpen = {
            AppNavigator.push(
                ProtocolWebScreen(
                    AppConfig.Api.baseUrl + "/agreements/groupbuy-merchant-service",
                    "荟音团购商家入驻协议"
                )
            )
        }
    )

    MerchantErrorLine(error)
    // The notice line appears only when the model has set a non-blank notice.
    if (notice.isNotBlank()) {
        Text(text = notice, color = GroupBuyColors.accent, fontSize = 13.sp)
    }
    // Status 20 shows the resubmit label. The button is enabled only when no submit is running and
    // both binding conditions hold, and the loading look follows submitting.
    MerchantPrimaryButton(
        text = if (data.auditStatus == 20) "重新提交审核" else "提交入驻资料",
        enabled = !submitting && bindingReady,
        loading = submitting,
        onClick = onSubmit
    )
    MerchantSecondaryButton(text = "查看已上传资质", onClick = onQualification)
}

/** 入驻页内的绑定/实名提醒卡 */
@Composable
private fun BindingGateCard(
    title: String,
    message: String,
    actionText: String,
    onAction: () -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.accentSoft, RoundedCornerShape(12.dp))
            .border(
                width = 0.5.dp,
                color = GroupBuyColors.accentBorder,
                shape = RoundedCornerShape(12.dp)
            )
            .padding(14.dp)
    ) {
        // The text column takes weight(1f), so the action pill keeps its natural width and long
        // messages wrap beside it.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = title,
                color = GroupBuyColors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = message,
                color = GroupBuyColors.subText,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
        Spacer(Modifier.width(10.dp))
        // The clickable modifier sits before the padding, so the whole padded pill, not just the
        // label, responds to taps.
        Box(
            modifier = Modifier
                .background(GroupBuyColors.accent, RoundedCornerShape(16.dp))
                .groupBuyClickable(onAction)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(text = actionText, color = Color.White, fontSize = 13.sp)
        }
    }
}

@Composable
private fun SubjectTypeChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Selection changes only the background and text colors; the chip's size and shape stay the
    // same, so the row does not shift when the type changes.
    Box(
        modifier = Modifier
            .background(
                color = if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                shape = RoundedCornerShape(15.dp)
            )
            .groupBuyClickable(onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText,
            fontSize = 13.sp
        )
    }
}

@Composable
private fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    keyboard: KeyboardType = KeyboardType.Text,
    maxLength: Int = 64,
    uppercase: Boolean = false
) {
    // Input is uppercased first when uppercase is set, then cut to maxLength, before the caller's
    // callback runs; e.g. a pasted 70-character name keeps its first 64 characters under the
    // default cap.
    MerchantFormRow(label) {
        MerchantField(
            value = value,
            onValueChange = { input ->
                val next = if (uppercase) input.uppercase() else input
                onValueChange(next.take(maxLength))
            },
            placeholder = hint,
            keyboardType = keyboard
        )
    }
}

@Composable
private fun UploadRow(
    label: String,
    uploaded: Boolean,
    uploading: Boolean,
    onClick: () -> Unit,
    hint: String = ""
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, color = GroupBuyColors.titleText, fontSize = 14.sp)
            // Status text priority is uploading, then hint, then uploaded, then the default; e.g.
            // with uploaded = true and a non-blank hint, the hint is shown.
            Text(
                text = when {
                    uploading -> "上传中…"
                    hint.isNotBlank() -> hint
                    uploaded -> "已上传，点击可重新上传"
                    else -> "点击选择图片"
                },
                color = GroupBuyColors.hintText,
                fontSize = 11.sp
            )
        }
        // The trailing action depends only on uploaded, so it reads "更换" even while an upload is
        // running.
        Text(
            text = if (uploaded) "更换" else "上传",
            color = GroupBuyColors.accent,
            fontSize = 13.sp
        )
    }
}

/**
 * Lists top-level categories with their direct children indented under them, and marks the one
 * whose id equals selectedId. A tap only calls onSelect; the close button and outside taps call
 * onDismiss.
 */
@Composable
fun CategoryPickerDialog(
    categories: List<GroupBuyMerchantCategoryNode>,
    selectedId: Long,
    onDismiss: () -> Unit,
    onSelect: (Long) -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        title = { Text(text = "选择主营类目", color = GroupBuyColors.titleText, fontSize = 15.sp) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // With an empty list this message is the only content, since the loop below draws
                // nothing.
                if (categories.isEmpty()) {
                    Text(text = "暂无可选类目", color = GroupBuyColors.hintText, fontSize = 13.sp)
                }
                categories.forEach { top ->
                    CategoryOption(
                        name = top.name,
                        selected = top.id == selectedId,
                        onClick = { onSelect(top.id) }
                    )
                    top.children.forEach { child ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The 16dp spacer before each child is the only thing that shows it
                            // belongs under its parent.
                            Spacer(Modifier.width(16.dp))
                            CategoryOption(
                                name = child.name,
                                selected = child.id == selectedId,
                                modifier = Modifier.weight(1f),
                                onClick = { onSelect(child.id) }
                            )
                        }
                    }
                }
            }
        }
    )
}

/**
 * Searches top-level nodes and their direct children in list order and returns the first matching
 * name. An id of zero or less means nothing is chosen, which gives "". An id that is set but not
 * in the tree, e.g. before categories load, gives a generic placeholder, so the row does not look
 * unselected.
 */
fun categoryDisplayName(categories: List<GroupBuyMerchantCategoryNode>, id: Long): String {
    if (id <= 0L) return ""
    categories.forEach { top ->
        if (top.id == id) return top.name
        // forEach is inline, so this return leaves categoryDisplayName itself, not just the
        // lambda; e.g. id 5 under top node 1 returns the child's name straight away.
        top.children.firstOrNull { it.id == id }?.let { return it.name }
    }
    return "已选择类目"
}

@Composable
private fun CategoryOption(
    name: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier is applied first, so a weight passed in for child rows still works
    // inside the Row; long names are cut to one line with an ellipsis.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                if (selected) GroupBuyColors.accentSoft else GroupBuyColors.cardBg,
                RoundedCornerShape(8.dp)
            )
            .groupBuyClickable(onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = name,
            color = if (selected) GroupBuyColors.accent else GroupBuyColors.titleText,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
