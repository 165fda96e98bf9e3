/*
 * Renders one scrolling form in which every field reads a StateFlow from the screen model and
 * writes back through that model's change handlers, so the model holds all form data and the
 * screen only collects and dispatches. Two local flags sit beside that state: one for the category
 * sheet and one for the result dialog. Keyed effects react to the model's expired and created
 * values by routing to login or by opening the dialog. Image picking takes two steps: a pick call
 * goes to the model, and the picker sheet shows while the model's pickerTarget is non-null. Chosen
 * photos or a cancel go back to the model. After a draft is created, the dialog reports the SMS
 * outcome and an optional claim token, and closing the dialog pops this screen.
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
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.merchant.GbMerchantSectionTitle
import com.telravo.app.features.groupbuy.merchant.GroupBuyAddressSection
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

/**
 * 代商家提交入驻草稿的完整表单：
 *  商家基础 → 资质 → 联系 → 经营地址（定位）→ 结算账户 → 门店（≥1）。
 *  提交后向商家手机号发送确认短信，商家确认后才能提交平台审核。
 */
class GroupBuyProviderDraftCreateScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel ties the model to this screen's navigation entry, so typed values
        // survive recomposition; building the model directly here would give a fresh, empty form
        // on every recomposition.
        val vm = rememberScreenModel { GroupBuyProviderDraftCreateScreenModel() }
        // Each collectAsState turns one model flow into Compose state, so only the parts of the
        // form that read a changed flow recompose.
        val merchantName by vm.merchantName.collectAsState()
        val contactMobile by vm.contactMobile.collectAsState()
        val subjectType by vm.subjectType.collectAsState()
        val companyName by vm.companyName.collectAsState()
        val creditCode by vm.creditCode.collectAsState()
        val legalName by vm.legalName.collectAsState()
        val legalIdNo by vm.legalIdNo.collectAsState()
        val licenseUrl by vm.licenseUrl.collectAsState()
        val licenseExpireDate by vm.licenseExpireDate.collectAsState()
        val contactName by vm.contactName.collectAsState()
        val email by vm.email.collectAsState()
        val pickedAddress by vm.pickedAddress.collectAsState()
        val bankName by vm.bankName.collectAsState()
        val bankBranch by vm.bankBranch.collectAsState()
        val accountName by vm.accountName.collectAsState()
        val accountNo by vm.accountNo.collectAsState()
        val categoryId by vm.categoryId.collectAsState()
        val categoryName by vm.categoryName.collectAsState()
        val stores by vm.stores.collectAsState()
        val region by vm.region.collectAsState()
        val categories by vm.categories.collectAsState()
        // A single uploading flag is shared by the licence row, every store cover row and the
        // submit button, so one upload in progress marks all of them busy at once.
        val uploading by vm.uploading.collectAsState()
        val submitting by vm.submitting.collectAsState()
        val error by vm.error.collectAsState()
        // expired and created are outputs of the model's requests and drive navigation and the
        // result dialog through the effects below.
        val expired by vm.expired.collectAsState()
        val created by vm.created.collectAsState()

        // Plain remembered UI flags. The category row sets the sheet flag and the sheet clears it.
        // Only the created effect sets the dialog flag, and only the dialog's dismiss and confirm
        // paths clear it.
        var showCategorySheet by remember { mutableStateOf(false) }
        var showDraftDialog by remember { mutableStateOf(false) }

        // Keyed on expired, this effect runs again only when the value changes, so a value that
        // stays true does not repeat the toast on every recomposition. On true it shows the toast
        // and hands the navigator a fresh login screen through replaceAll.
        LaunchedEffect(expired) {
            if (expired) {
                AppToast.show("登录已过期，请重新登录")
                AppNavigator.replaceAll(GroupBuyProviderLoginScreen())
            }
        }
        // Fires once for each new created value. After the dialog is closed, the flag stays false
        // until created changes again, so the dialog does not reappear on recomposition.
        LaunchedEffect(created) {
            if (created != null) showDraftDialog = true
        }

        // The Box lets the picker sheet, category sheet and dialog declared after the column draw
        // over the form.
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
                GroupBuyTopBar(title = "代商家提交入驻", onBack = { AppNavigator.pop() })

                // weight(1f) gives this column the height left under the top bar, which gives
                // verticalScroll a bounded viewport to scroll within.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        "服务区域：${gbProviderRegionBusinessText(region)}",
                        color = GroupBuyColors.subText,
                        fontSize = 12.sp,
                    )

                    // ============ 商家基础 ============
                    GbProviderFormTitle("商家信息")
                    FormCard {
                        MerchantFormRow("商家名称") {
                            // The field is controlled: it shows whatever the model stores, so any
                            // filtering done in the change handler is what the user sees.
                            MerchantField(
                                merchantName,
                                vm::onMerchantNameChange,
                                placeholder = "对外展示的店铺名",
                            )
                        }
                        // The number entered here is where the confirmation SMS is sent; the
                        // result dialog later shows the contactMobile returned on the created
                        // draft.
                        MerchantFormRow("商家手机") {
                            MerchantField(
                                contactMobile,
                                vm::onContactMobileChange,
                                placeholder = "用于接收确认短信",
                                keyboardType = KeyboardType.Phone,
                            )
                        }
                    }

                    // ============ 资质 ============
                    GbProviderFormTitle("资质信息")
                    FormCard {
                        MerchantFormRow("主体类型") {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The tabs compare subjectType with 1 and 2 only, so any other
                                // value leaves both tabs unselected until one is tapped.
                                GbProviderTab("企业", subjectType == 1, { vm.setSubjectType(1) }, Modifier.weight(1f))
                                GbProviderTab("个体工商户", subjectType == 2, { vm.setSubjectType(2) }, Modifier.weight(1f))
                            }
                        }
                        MerchantFormRow("主体名称") {
                            MerchantField(
                                companyName,
                                vm::onCompanyNameChange,
                                placeholder = "营业执照上的名称",
                            )
                        }
                        // The 18-character hint is only placeholder text; nothing on this screen
                        // checks the length.
                        MerchantFormRow("信用代码") {
                            MerchantField(
                                creditCode,
                                vm::onCreditCodeChange,
                                placeholder = "18 位统一社会信用代码",
                            )
                        }
                        MerchantFormRow("法人姓名") {
                            MerchantField(
                                legalName,
                                vm::onLegalNameChange,
                                placeholder = "法人 / 经营者",
                            )
                        }
                        MerchantFormRow("身份证号") {
                            MerchantField(
                                legalIdNo,
                                vm::onLegalIdNoChange,
                                placeholder = "18 位身份证号",
                            )
                        }
                        // Tapping pick only calls the model; the picker sheet further down appears
                        // once the model's pickerTarget becomes non-null. Clear goes through
                        // clearLicense.
                        MerchantFormRow("营业执照") {
                            UploadRow(
                                url = licenseUrl,
                                uploading = uploading,
                                onPick = vm::pickLicense,
                                onClear = vm::clearLicense,
                            )
                        }
                        // A free-text field with no date picker; the YYYY-MM-DD format is shown as
                        // a hint and not checked here.
                        MerchantFormRow("执照有效期") {
                            MerchantField(
                                licenseExpireDate,
                                vm::onLicenseExpireChange,
                                placeholder = "YYYY-MM-DD，选填",
                            )
                        }
                        // The row shows categoryName, while the sheet receives categoryId to mark
                        // the current choice; both are set together through setCategory when an
                        // item is picked.
                        MerchantFormRow("主营类目") {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .groupBuyClickable(onClick = {
                                        showCategorySheet = true
                                    })
                                    .padding(vertical = 12.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // With categoryName "" or only spaces, ifBlank shows "请选择主营类目" and
                                // the colour switches to hintText; once a name is set, both the
                                // text and the titleText colour follow it.
                                Text(
                                    categoryName.ifBlank { "请选择主营类目" },
                                    modifier = Modifier.weight(1f),
                                    color = if (categoryName.isBlank()) GroupBuyColors.hintText else GroupBuyColors.titleText,
                                    fontSize = 15.sp,
                                )
                                Text("›", color = GroupBuyColors.hintText, fontSize = 18.sp)
                            }
                        }
                    }

                    // ============ 联系方式 ============
                    GbProviderFormTitle("联系方式")
                    FormCard {
                        MerchantFormRow("联系人") {
                            MerchantField(
                                contactName,
                                vm::onContactNameChange,
                                placeholder = "商家联系人",
                            )
                        }
                        MerchantFormRow("邮箱") {
                            MerchantField(
                                email,
                                vm::onEmailChange,
                                placeholder = "选填",
                                keyboardType = KeyboardType.Email,
                            )
                        }
                    }

                    // ============ 经营地址（与营业执照一致，定位） ============
                    GbProviderFormTitle("经营地址（与营业执照一致）")
                    FormCard {
                        Text(
                            "先「使用当前位置」自动获取省市区，再补门牌号；定位不可用时用「地图选点」或「手动填写」。",
                            color = GroupBuyColors.subText,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                        // The address section is controlled by pickedAddress and reports every
                        // change through onPickedAddressChange, so the model always holds the
                        // latest picked address.
                        GroupBuyAddressSection(
                            value = pickedAddress,
                            onValueChange = vm::onPickedAddressChange,
                        )
                        // The district notice shows only when both region and its nested region
                        // are non-null; otherwise this card shows just the instruction text and
                        // the address section.
                        region?.region?.let { r ->
                            Text(
                                "服务区县：${r.city} ${r.district} —— 地址必须落在该区县内，否则无法提交。",
                                color = GroupBuyColors.accent,
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                            )
                        }
                    }

                    // ============ 结算账户 ============
                    GbProviderFormTitle("结算账户")
                    FormCard {
                        MerchantFormRow("开户银行") {
                            MerchantField(bankName, vm::onBankNameChange, placeholder = "如 中国工商银行")
                        }
                        MerchantFormRow("开户支行") {
                            MerchantField(bankBranch, vm::onBankBranchChange, placeholder = "选填")
                        }
                        MerchantFormRow("开户名") {
                            MerchantField(
                                accountName,
                                vm::onAccountNameChange,
                                placeholder = "与主体名称一致",
                            )
                        }
                        MerchantFormRow("银行账号") {
                            MerchantField(
                                accountNo,
                                vm::onAccountNoChange,
                                placeholder = "8-32 位",
                                keyboardType = KeyboardType.Number,
                            )
                        }
                    }

                    // ============ 门店（>=1） ============
                    GbProviderFormTitle("门店（至少 1 家）")
                    // Numbering uses the position (idx + 1), but every callback targets s.key. For
                    // example, after store 1 is deleted, the old store 2 is shown as "门店 1" yet
                    // its edits still go to its own key.
                    stores.forEachIndexed { idx, s ->
                        FormCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                GbMerchantSectionTitle("门店 ${idx + 1}", modifier = Modifier.weight(1f))
                                // The delete link appears only when there are at least two stores,
                                // so the UI never offers to remove the last one.
                                if (stores.size > 1) {
                                    Text(
                                        "删除",
                                        modifier = Modifier.groupBuyClickable { vm.removeStore(s.key) },
                                        color = GroupBuyColors.accent,
                                        fontSize = 13.sp,
                                    )
                                }
                            }
                            MerchantFormRow("门店名称") {
                                MerchantField(
                                    s.name,
                                    { v -> vm.updateStoreName(s.key, v) },
                                    placeholder = "如 西湖店",
                                )
                            }
                            MerchantFormRow("门店地址") {
                                MerchantField(
                                    s.address,
                                    { v -> vm.updateStoreAddress(s.key, v) },
                                    placeholder = "留空则使用上方详细地址",
                                )
                            }
                            // The phone keyboard is only an input hint; any characters the model
                            // accepts are kept.
                            MerchantFormRow("门店电话") {
                                MerchantField(
                                    s.phone,
                                    { v -> vm.updateStorePhone(s.key, v) },
                                    placeholder = "选填",
                                    keyboardType = KeyboardType.Phone,
                                )
                            }
                            // Clearing a cover writes "" through updateStoreCover, so an empty
                            // string is this row's way of saying there is no cover. Picking passes
                            // the store key so the model knows which store the photo belongs to.
                            MerchantFormRow("门店封面") {
                                UploadRow(
                                    url = s.coverUrl,
                                    uploading = uploading,
                                    onPick = { vm.pickStoreCover(s.key) },
                                    onClear = { vm.updateStoreCover(s.key, "") },
                                )
                            }
                        }
                    }
                    // The button is enabled only while fewer than five stores exist. With 4 stores
                    // one more can be added; at 5 it greys out.
                    MerchantPrimaryButton(
                        text = "添加门店",
                        enabled = stores.size < 5,
                        onClick = vm::addStore,
                    )

                    // The error line receives the model's error value as collected, including when
                    // it is empty or null.
                    MerchantErrorLine(error)

                    // Submit is disabled while a submit or any image upload is running, so a
                    // double tap cannot send a second request and a draft cannot be sent while an
                    // upload is still in progress. loading mirrors submitting only.
                    MerchantPrimaryButton(
                        text = "生成草稿并发送确认短信",
                        enabled = !submitting && !uploading,
                        loading = submitting,
                        onClick = vm::submit,
                    )
                    Text(
                        "提交后会向商家手机号发送确认短信，商家确认后才能提交平台审核。" +
                            "资料必须真实有效，虚假资料会被平台驳回并影响服务商考核。",
                        color = GroupBuyColors.hintText,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(16.dp))
                }
            }

            // ============ 弹窗 ============
            val target by vm.pickerTarget.collectAsState()
            if (target != null) {
                // visible is fixed at true because the surrounding if decides whether the sheet
                // exists. Both camera buttons just cancel, so only a gallery pick reaches
                // onPhotosPicked, limited to one image.
                IosStyleImagePickerSheet(
                    visible = true,
                    onDismiss = vm::cancelPicker,
                    onCameraClick = { vm.cancelPicker() },
                    onVideoCameraClick = { vm.cancelPicker() },
                    onConfirm = vm::onPhotosPicked,
                    confirmText = "上传",
                    maxSelectCount = 1,
                )
            }
            // Picking stores the category and closes the sheet; dismissing only closes it and
            // leaves the previous choice unchanged.
            if (showCategorySheet) {
                CategorySheet(
                    categories = categories,
                    selectedId = categoryId,
                    onDismiss = { showCategorySheet = false },
                    onPick = {
                        vm.setCategory(it)
                        showCategorySheet = false
                    },
                )
            }
            // Copying the delegated created into a local val allows the smart cast to non-null
            // below, and the lambdas in the dialog capture this one fixed draft.
            val draft = created
            if (showDraftDialog && draft != null) {
                // Both the outside-tap dismissal and the confirm button clear the flag and pop
                // this screen, so the form is left in either case.
                AlertDialog(
                    onDismissRequest = {
                        showDraftDialog = false
                        AppNavigator.pop()
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                showDraftDialog = false
                                AppNavigator.pop()
                            },
                        ) { Text("知道了") }
                    },
                    title = { Text("草稿已生成") },
                    text = {
                        Column {
                            // smsSent picks the message. When it is true, the tip names the
                            // draft's contactMobile. When it is false, it shows the failure reason
                            // and points to the resend action in the list.
                            val smsTip = if (draft.smsSent) {
                                "确认短信已发送至 ${draft.contactMobile}。" +
                                    "商家确认后，请在列表里点「提交入驻」。"
                            } else {
                                // orEmpty then ifBlank turns both a null and a blank smsError into
                                // "未知原因". For example, smsError = "  " gives "…发送失败（未知原因）…".
                                val err = draft.smsError.orEmpty().ifBlank { "未知原因" }
                                "草稿已生成，但确认短信发送失败（$err）。请在列表里点「重发短信」。"
                            }
                            Text(smsTip, color = GroupBuyColors.subText, fontSize = 14.sp, lineHeight = 20.sp)
                            // The whole claim-token block, including the copy link, is shown only
                            // when the token is neither null nor blank.
                            if (!draft.claimToken.isNullOrBlank()) {
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    "确认码：${draft.claimToken}",
                                    color = GroupBuyColors.titleText,
                                    fontSize = 13.sp,
                                    lineHeight = 19.sp,
                                )
                                Text(
                                    "复制确认码",
                                    modifier = Modifier
                                        .groupBuyClickable {
                                            // The !! relies on the isNullOrBlank check above.
                                            // Because draft is a local val, the claimToken read
                                            // here comes from the same draft object that passed
                                            // that check.
                                            PlatformClipboard.copy(draft.claimToken!!)
                                            // The toast is shown right after copying, without
                                            // waiting for any result from PlatformClipboard.copy.
                                            AppToast.show("确认码已复制，发给商家即可")
                                        }
                                        .padding(top = 6.dp),
                                    color = GroupBuyColors.accent,
                                    fontSize = 13.sp,
                                )
                                Text(
                                    "把确认码发给商家，商家在『商家中心 → 代提入驻确认』里输入即可完成确认",
                                    modifier = Modifier.padding(top = 4.dp),
                                    color = GroupBuyColors.hintText,
                                    fontSize = 12.sp,
                                    lineHeight = 17.sp,
                                )
                            }
                        }
                    },
                )
            }
        }
    }
}
