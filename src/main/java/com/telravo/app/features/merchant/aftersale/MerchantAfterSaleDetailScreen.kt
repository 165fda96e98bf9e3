package com.telravo.app.features.merchant.aftersale

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.runtime.collectAsState
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.InputConfirmDialog
import com.telravo.app.core.ui.InputDialogField
import com.telravo.app.core.ui.InputDialogKeyboard
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar

class MerchantAfterSaleDetailScreen(private val afterSaleId: Long) : Screen {
    @Composable override fun Content() {
        // The model is created once per screen entry and keeps afterSaleId from that first call.
        // It survives recomposition, so its flows and dialog state persist across redraws.
        val screenModel = rememberScreenModel { MerchantAfterSaleDetailScreenModel(afterSaleId) }
        val state by screenModel.detail.collectAsState()
        val loading by screenModel.loading.collectAsState()
        val error by screenModel.error.collectAsState()
        val sessionExpired by screenModel.sessionExpired.collectAsState()
        val busy by screenModel.busy.collectAsState()
        val actionError by screenModel.actionError.collectAsState()
        val notice by screenModel.notice.collectAsState()
        val approveDialog by screenModel.approveDialog.collectAsState()
        val rejectDialog by screenModel.rejectDialog.collectAsState()
        val approveRemark by screenModel.approveRemark.collectAsState()
        val approveReturnAddress by screenModel.approveReturnAddress.collectAsState()
        val approveReturnName by screenModel.approveReturnName.collectAsState()
        val approveReturnPhone by screenModel.approveReturnPhone.collectAsState()
        val approveEnabled by screenModel.approveEnabled.collectAsState()
        val confirmReturnDialog by screenModel.confirmReturnDialog.collectAsState()
        val rejectReason by screenModel.rejectReason.collectAsState()
        val rejectEnabled by screenModel.rejectEnabled.collectAsState()

        // Runs only when the flag turns true. Replacing, rather than pushing, takes this detail
        // screen out of the way for merchant re-auth.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }
        // Keyed on the notice text. consumeNotice resets it after the toast, so a later notice
        // with the same text changes the key again and still shows.
        LaunchedEffect(notice) {
            if (notice.isNotBlank()) {
                AppToast.show(notice)
                screenModel.consumeNotice()
            }
        }

        Column(modifier = Modifier.fillMaxWidth().background(ShopColors.pageBg)) {
            ShopTopBar(title = "退款详情", onBack = { AppNavigator.pop() })
            // Copied to a local so the null checks below can smart-cast it; a delegated property
            // cannot be smart-cast.
            val current = state
            // Branch order matters. Loading and error only take over while no detail exists, so a
            // failed reload keeps the last loaded body on screen.
            when {
                current == null && loading -> ShopLoading()
                current == null && error.isNotBlank() -> ShopEmptyState(
                    title = error,
                    actionText = "重试",
                    onAction = { screenModel.load() },
                )
                // Reached when loading is done, there is no error and still no detail.
                current == null -> ShopEmptyState(title = "没有这条退款单")
                else -> AfterSaleDetailBody(
                    item = current,
                    onApprove = { screenModel.openApproveDialog() },
                    onReject = { screenModel.openRejectDialog() },
                    onConfirmReturn = { screenModel.openConfirmReturnDialog() },
                )
            }
        }

        // 同意退款 / 同意退货。退货时再要一份寄回地址。
        if (approveDialog) {
            // If the detail is null here, the dialog falls back to the plain refund form and the
            // confirm button is always enabled.
            val isReturn = state?.isReturnRefund == true
            // For a return, confirm is gated by approveEnabled; a plain refund has no required
            // field, so confirm is always allowed.
            InputConfirmDialog(
                title = if (isReturn) "同意退货" else "同意退款",
                fields = buildList {
                    if (isReturn) {
                        add(InputDialogField("return_address", approveReturnAddress, "退货地址（必填，买家寄回用）", singleLine = false, maxLength = 250))
                        add(InputDialogField("return_name", approveReturnName, "收件人姓名（留空则用店铺联系人）", maxLength = 60))
                        add(InputDialogField("return_phone", approveReturnPhone, "收件人电话（留空则用店铺联系人）", keyboard = InputDialogKeyboard.Phone, maxLength = 30))
                    }
                    // The remark is added for both cases; its "remark" key reaches onChange's else
                    // branch.
                    add(InputDialogField("remark", approveRemark, "处理备注（可选，买家看不到）", singleLine = false, maxLength = 200))
                },
                onChange = { key, value ->
                    when (key) {
                        "return_address" -> screenModel.setApproveReturnAddress(value)
                        "return_name" -> screenModel.setApproveReturnName(value)
                        "return_phone" -> screenModel.setApproveReturnPhone(value)
                        else -> screenModel.setApproveRemark(value)
                    }
                },
                onConfirm = { screenModel.submitApprove() },
                onDismiss = { screenModel.dismissDialogs() },
                message = if (isReturn) {
                    "同意后不会立即退款：买家需先寄回商品、你确认收货后才会退款。请填写退货地址，退款金额不可修改。"
                } else {
                    "同意后将立即退款给买家，退款金额不可修改、操作不可撤销。请确认货品情况后操作。"
                },
                errorText = actionError,
                confirmText = if (isReturn) "同意退货" else "同意并退款",
                confirmEnabled = !isReturn || approveEnabled,
                busy = busy,
                destructive = true,
                longMessage = isReturn,
            )
        }

        // 确认收货：操作不可撤销（立即退款），二次确认。
        if (confirmReturnDialog) {
            // No input fields, so onChange has nothing to route and confirmEnabled keeps the
            // dialog's default.
            InputConfirmDialog(
                title = "确认收到退货？",
                fields = emptyList(),
                onChange = { _, _ -> },
                onConfirm = { screenModel.submitConfirmReturn() },
                onDismiss = { screenModel.dismissDialogs() },
                message = "确认后将立即把退款打给买家，操作不可撤销。请确认已经收到买家寄回的商品再操作。",
                errorText = actionError,
                confirmText = "确认收货并退款",
                busy = busy,
                destructive = true,
                longMessage = false,
            )
        }

        // Confirm stays disabled until rejectEnabled allows it; the reason is required.
        if (rejectDialog) {
            InputConfirmDialog(
                title = "拒绝退款",
                fields = listOf(InputDialogField("reason", rejectReason, "拒绝理由（必填）", singleLine = false, maxLength = 200)),
                onChange = { _, value -> screenModel.setRejectReason(value) },
                onConfirm = { screenModel.submitReject() },
                onDismiss = { screenModel.dismissDialogs() },
                message = "拒绝理由会展示给买家，请写清楚依据。",
                errorText = actionError,
                confirmText = "确认拒绝",
                confirmEnabled = rejectEnabled,
                busy = busy,
            )
        }
    }
}
