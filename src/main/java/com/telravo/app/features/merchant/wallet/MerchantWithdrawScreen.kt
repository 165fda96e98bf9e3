package com.telravo.app.features.merchant.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.InputConfirmDialog
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar

/**
 * 商家端提现页
 * 提现申请表单 + 二次确认 + 提交结果
 */
class MerchantWithdrawScreen : Screen {

    @Composable
    override fun Content() {
        // Created once per screen and reused across recompositions.
        val model = rememberScreenModel { MerchantWithdrawScreenModel() }
        val overview by model.overview.collectAsState()
        val loading by model.loading.collectAsState()
        val loadError by model.loadError.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()
        val amountYuan by model.amountYuan.collectAsState()
        val amountCents by model.amountCents.collectAsState()
        val accountType by model.accountType.collectAsState()
        val accountName by model.accountName.collectAsState()
        val accountNo by model.accountNo.collectAsState()
        val bankName by model.bankName.collectAsState()
        val canSubmit by model.canSubmit.collectAsState()
        val blockReason by model.blockReason.collectAsState()
        val busy by model.busy.collectAsState()
        val submitError by model.submitError.collectAsState()
        val confirmDialog by model.confirmDialog.collectAsState()
        val result by model.result.collectAsState()

        // Held in the composition rather than the model, so it survives recomposition but resets
        // when this content leaves composition.
        var formEnabled by remember { mutableStateOf(true) }

        // Keyed on sessionExpired, so this runs only when the flag changes. Replace rather than
        // push keeps back navigation from returning here.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg),
        ) {
            ShopTopBar(title = "提现", onBack = { AppNavigator.pop() })
            when {
                // Order matters: the spinner and error page appear only while no overview exists,
                // so a refresh after the first load keeps the form on screen.
                overview == null && loading -> ShopLoading()
                overview == null && loadError.isNotBlank() -> ShopEmptyState(
                    text = loadError,
                    actionText = "重试",
                    onAction = { model.refresh() },
                )
                // The form stays visible even if a later reload is running or has failed.
                overview != null -> WithdrawForm(
                    model = model,
                    formEnabled = formEnabled,
                    onFormEnabledChange = { formEnabled = it },
                    blockReason = blockReason,
                    canSubmit = canSubmit,
                    accountType = accountType,
                    accountName = accountName,
                    accountNo = accountNo,
                    bankName = bankName,
                    amountYuan = amountYuan,
                    amountCents = amountCents,
                )
                else -> ShopEmptyState(text = "钱包信息加载失败")
            }
        }

        // 二次确认弹框
        if (confirmDialog) {
            // The dialog has no inputs, so onConfirm does nothing. Submission runs only through
            // onDoubleConfirmAccepted. The amount shown comes from amountCents, not the typed
            // amountYuan text.
            InputConfirmDialog(
                title = "确认提现",
                inputSpecs = emptyList(),
                onConfirm = { _, _ -> },
                onDoubleConfirmAccepted = model::submit,
                onDismiss = model::dismissConfirmDialog,
                defaultMessage = "提现 ¥${centsToYuan(amountCents)}\n" +
                    "收款账户：${merchantWithdrawAccountText(accountType, accountName, accountNo, bankName)}\n" +
                    "提交后金额将从可提现余额中冻结，平台审核通过后打款；审核驳回则退回余额。",
                submitError = submitError,
                confirmText = "确认提现",
                loading = busy,
            )
        }

        // 提交成功结果
        result?.let { r ->
            IosConfirmDialog(
                title = "提现申请已提交",
                message = buildString {
                    append(r.message)
                    // A blank withdrawal number leaves the number line out.
                    if (r.withdrawNo.isNotBlank()) append("\n单号：${r.withdrawNo}")
                    append("\n可在「提现记录」里查看进度。")
                },
                confirmText = "完成",
                dismissText = null,
                onConfirm = model::consumeResult,
                onDismiss = model::consumeResult,
            )
        }
    }
}
