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

/** 商家入驻申请页 / 申请结果页。 */
class GroupBuyMerchantApplyScreen : Screen {
    @Composable
    override fun Content() {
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
            // Uses replace, not push, so back from the login screen cannot land on this page with
            // a dead session.
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }

        // 重新回到栈顶时（首次除外）刷新授权绑定状态。
        val isTop = LocalIsTopScreen.current
        var firstTop by remember { mutableStateOf(true) }
        // The first time this screen is on top is its initial display, so only later returns (e.g.
        // back from the bind or real-name screens) call refreshBinding. firstTop lives in
        // remember, so it starts true again whenever this composable leaves and re-enters
        // composition.
        LaunchedEffect(isTop) {
            if (!isTop) return@LaunchedEffect
            if (firstTop) {
                firstTop = false
                return@LaunchedEffect
            }
            screenModel.refreshBinding()
        }
        // The menu refresh runs a full load, not just refreshBinding, so the audit status and form
        // are re-fetched too.
        MiniProgramMenuActions(MiniProgramMenuAction("刷新", onClick = { screenModel.load() }))
        Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.PageBg)) {
            GroupBuyTopBar(title = "团购商家入驻", onBack = { AppNavigator.pop() })
            when {
                // The spinner shows only when nothing has been loaded yet. A reload with existing
                // data keeps the current content on screen instead of blanking it.
                loading && data == null -> GroupBuyLoading(modifier = Modifier.weight(1f))
                data == null -> Box(Modifier.weight(1f)) {
                    GroupBuyEmptyView(
                        message = error.ifBlank { "加载入驻信息失败" },
                        actionText = "重试",
                        onAction = { screenModel.load() },
                    )
                }
                else -> {
                    // Non-null here, because the data == null branch above already matched.
                    val apply = data!!
                    val auditStatus = apply.auditStatus
                    // 未绑定 → 先绑定；已绑定未实名 → 先实名；两者都满足才可提交表单。
                    val needDouynBind = apply.appBinding?.bound != true
                    val needDouynRealname = apply.appBinding?.bound == true && apply.appBinding?.realnameOk != true
                    val canSubmitForm = apply.appBinding?.bound == true && apply.appBinding?.realnameOk == true
                    // Blank parts are dropped before joining. userNo "123" with nickname "Amy"
                    // gives "123 / Amy", and userNo "123" with a blank nickname gives "123". If
                    // both are blank, the generic fallback label is used.
                    val boundAccountLabel = listOfNotNull(
                        apply.appBinding?.userNo?.takeIf(String::isNotBlank),
                        apply.appBinding?.nickname?.takeIf(String::isNotBlank),
                    ).joinToString(" / ").ifBlank { "该荟音账号" }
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
                                onGoQualification = { AppNavigator.push(GroupBuyMerchantQualificationScreen()) },
                            )
                            // Entering the workbench replaces this page, so back from the
                            // workbench skips the approved-result view.
                            30 -> ApprovedContent(
                                data = apply,
                                onGoWorkbench = { AppNavigator.replace(GroupBuyMerchantWorkbenchScreen()) },
                                onGoQualification = { AppNavigator.push(GroupBuyMerchantQualificationScreen()) },
                            )
                            40 -> DisabledContent(data = apply)
                            else -> ApplyFormContent(
                                form = form, data = apply, mainCategoryName = categoryDisplayName(categories, form.mainCategoryId),
                                submitting = submitting, uploadingLicense = uploadingLicense, uploadingIndustry = uploadingIndustry,
                                error = error, notice = notice,
                                agreed = agreed, onAgreedChange = { screenModel.setAgreed(it) },
                                onFormPatch = screenModel::updateForm, onSubmit = { screenModel.submit() },
                                onPickLicense = screenModel::pickLicense, onPickIndustry = screenModel::pickIndustry,
                                onRemoveIndustry = screenModel::removeLastIndustry,
                                onPickCategory = screenModel::openCategoryPicker,
                                onGoQualification = { AppNavigator.push(GroupBuyMerchantQualificationScreen()) },
                                canSubmitForm = canSubmitForm,
                                needDouynBind = needDouynBind,
                                needDouynRealname = needDouynRealname,
                                boundAccountLabel = boundAccountLabel,
                                onGoBindDouyin = { AppNavigator.push(GroupBuyMerchantBindScreen()) },
                                onGoRealName = { AppNavigator.push(RealNameAuthScreen()) },
                            )
                        }
                    }
                }
            }
        }
        // 复用聊天图片选择 Sheet：营业执照最多 1 张，其余最多 9 张。
        if (pickerTarget != null) {
            // The "license" target allows one image. Every other target, such as industry
            // qualifications, allows up to nine.
            val maxCount = if (pickerTarget == "license") 1 else 9
            IosStyleImagePickerSheet(
                isVisible = true,
                onDismiss = { screenModel.cancelPicker() },
                onMessage = { screenModel.cancelPicker() },
                onOpenSettings = { screenModel.cancelPicker() },
                onConfirm = screenModel::onPhotosPicked,
                title = "上传",
                countLimit = maxCount,
            )
        }
        // 主营类目单选 Dialog。
        if (categoryPicker) {
            // The current form value is passed in, so the dialog opens with the existing main
            // category already selected.
            CategoryPickerDialog(
                categories = categories,
                selectedId = form.mainCategoryId,
                onDismiss = screenModel::closeCategoryPicker,
                onSelect = screenModel::selectCategory,
            )
        }
    }
}
