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

/**
 * 服务商入驻页。
 *  - 审核状态为 0 或 20 时展示可编辑的申请表单；
 *  - 其余状态只读展示入驻信息。
 * 页面顶部为状态卡片，下方附绑定 App 卡片。
 */
class GroupBuyProviderApplyScreen : Screen {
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
        // Both navigations replace this screen rather than push, so going back does not return to
        // the apply page. Each effect re-runs only when its flag changes.
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen()) }
        LaunchedEffect(goWorkbench) { if (goWorkbench) AppNavigator.replace(GroupBuyProviderWorkbenchScreen()) }

        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
                GroupBuyTopBar(
                    title = "服务商入驻",
                    onBack = { AppNavigator.pop() }
                )
                if (loading) {
                    // weight(1f) makes the spinner take the space below the top bar.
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
                        // Status comes from the provider record first, then the application, and
                        // falls back to 0 when neither exists, so a user with no record gets the
                        // editable form.
                        val status = data?.provider?.auditStatus ?: data?.apply?.auditStatus ?: 0
                        val reject = data?.apply?.rejectReason.orEmpty()
                        // Any other status, including a missing region or reject reason, shows the
                        // read-only summary instead.
                        val editable = status == 0 || status == 20  // 仅状态 0 / 20 可编辑
                        // 入驻地区文本，缺省显示破折号
                        val regionText = data?.region?.let { gbProviderRegionText(it) } ?: "—"

                        StatusCard(
                            status = status, rejectReason = reject, region = regionText,
                            onEnterWorkbench = { vm.openWorkbench() }, onLogout = { vm.logout() }
                        )
                        // The retry line appears whenever error is non-blank. It is shown above
                        // the form, not instead of it.
                        if (error.isNotBlank()) {
                            MerchantErrorLine(error)
                            MerchantPrimaryButton(text = "重试", onClick = { vm.load() })
                        }

                        // 可编辑状态显示表单，否则只读展示
                        if (data != null) {
                            // data is a delegated state property, so it cannot be smart-cast after
                            // the null check; hence the data!! below.
                            if (editable) {
                                EditableForm(
                                    vm = vm, data = data!!, error = error, uploading = uploading,
                                    submitting = submitting, onPickRegion = { regionPickerVisible = true }
                                )
                            } else {
                                ReadonlySummary(d = data!!)
                            }
                            // The bind state flows are collected here, inside the branch, so they
                            // are observed only while data is non-null.
                            BindAppCard(
                                me = me,
                                bindSending = vm.bindSending.collectAsState().value,
                                bindCountdown = vm.bindCountdown,
                                bindError = vm.bindError.collectAsState().value,
                                onSendCode = { phone -> vm.sendBindCode(phone) },
                                onBind = { phone, code -> vm.bindApp(phone, code) }
                            )
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
            }
            // 图片选取
            pickerTarget?.let { tgt ->
                val max = if (tgt == "license") 1 else 9
                // Taking a photo or using the live camera only closes the sheet. Images arrive
                // only through the album callback. A "license" target allows one image; any other
                // target allows nine.
                IosStyleImagePickerSheet(
                    visible = true,
                    onDismiss = { vm.cancelPicker() },
                    onTakePhoto = { vm.cancelPicker() },
                    onLiveCamera = { vm.cancelPicker() },
                    onPickFromAlbum = { photos -> vm.onPhotosPicked(photos) },
                    actionLabel = "上传",
                    maxCount = max
                )
            }
            // 地区选择器
            if (regionPickerVisible) {
                // Confirming only passes the region to the model. The sheet is hidden only through
                // onDismiss, which resets regionPickerVisible.
                GroupBuyProviderRegionPickerSheet(
                    onDismiss = { regionPickerVisible = false },
                    onConfirm = { r -> vm.setRegion(r) }
                )
            }
        }
    }
}
