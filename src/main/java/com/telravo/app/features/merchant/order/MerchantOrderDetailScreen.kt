package com.telravo.app.features.merchant.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.InputConfirmDialog
import com.telravo.app.core.ui.InputDialogField
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.shop.ShopRefreshOnReturn
import com.telravo.app.features.shop.openMerchantService
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar

/** 商家端订单详情：订单信息 + 发货 / 备注 / 手工发卡。 */
class MerchantOrderDetailScreen(private val subOrderId: Long) : Screen {
    @Composable
    override fun Content() {
        val model = rememberScreenModel { MerchantOrderDetailScreenModel(subOrderId) }
        val detail by model.detail.collectAsState()
        val loading by model.loading.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.sessionExpired.collectAsState()
        val busy by model.busy.collectAsState()
        val actionError by model.actionError.collectAsState()
        val notice by model.notice.collectAsState()
        val shipDialog by model.shipDialog.collectAsState()
        val remarkDialog by model.remarkDialog.collectAsState()
        val deliverDialog by model.deliverDialog.collectAsState()
        val company by model.expressCompany.collectAsState()
        val no by model.expressNo.collectAsState()
        val remark by model.remarkText.collectAsState()
        val shipEnabled by model.shipEnabled.collectAsState()

        // This scope is tied to the composition, so work started through openMerchantService is
        // cancelled when the screen leaves.
        val scope = rememberCoroutineScope()
        // 回到本页时重新拉取详情。
        ShopRefreshOnReturn(onReturn = { model.load() })
        // Runs again only when expired changes, and acts only on true. replace rather than push
        // keeps this screen out of the back stack after re-verification.
        LaunchedEffect(expired) {
            if (expired) {
                com.telravo.app.core.ui.AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }
        // 有提示消息时 toast 提示并消费掉。
        LaunchedEffect(notice) {
            // consumeNotice resets notice to blank, which skips this branch and lets the same
            // message trigger the effect again later.
            if (notice.isNotBlank()) {
                com.telravo.app.core.ui.AppToast.show(notice)
                model.consumeNotice()
            }
        }

        Column(
            Modifier.fillMaxWidth().background(ShopColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ShopTopBar(title = "订单详情", onBack = { AppNavigator.pop() })
            when {
                // Loading and error only show while there is no detail, so a reload after
                // returning keeps the current order on screen instead of flashing a spinner or an
                // error.
                detail == null && loading -> ShopLoading()
                detail == null && error.isNotBlank() ->
                    ShopEmptyState(error, actionLabel = "重试", onAction = { model.load() })
                // The earlier branches catch null, so the !! below only runs on a non-null value;
                // a delegated property cannot be smart-cast.
                detail == null -> ShopEmptyState("没有这个订单")
                else -> OrderDetailBody(
                    sub = detail!!,
                    onShip = { model.openShipDialog() },
                    onEditRemark = { model.openRemarkDialog() },
                    onDeliver = { model.openDeliverDialog() },
                    onRecoverRefund = { afterSaleId ->
                        AppNavigator.push(com.telravo.app.features.merchant.aftersale.MerchantAfterSaleDetailScreen(afterSaleId))
                    },
                    onContactUser = {
                        AppNavigator.current().openMerchantService(scope, refType = "sub_order", refId = subOrderId)
                    },
                )
            }
        }

        // 发货（填写物流信息）弹窗。
        if (shipDialog) {
            // The field values come from the model's flows each recomposition, so the dialog holds
            // no text of its own.
            val shipFields = listOf(
                InputDialogField("company", company, "快递公司，如：顺丰速运", maxLength = 32),
                InputDialogField("no", no, "快递单号", maxLength = 64),
            )
            InputConfirmDialog(
                title = "填写物流信息",
                fields = shipFields,
                onValueChange = { key, v ->
                    if (key == "company") model.setExpressCompany(v) else model.setExpressNo(v)
                },
                onConfirm = { model.submitShip() },
                onDismiss = { model.dismissDialogs() },
                description = "提交后订单变为「待收货」，物流单号请核对无误（填错需联系平台修改）。",
                error = actionError,
                confirmText = "确认发货",
                enabled = shipEnabled,
                busy = busy,
            )
        }

        // 备注弹窗（自己可见、买家看不到；留空即清空）。
        if (remarkDialog) {
            val remarkFields = listOf(
                InputDialogField(
                    key = "remark",
                    value = remark,
                    placeholder = "例如：已叮嘱仓库加急",
                    singleLine = false,
                    maxLength = 200,
                ),
            )
            InputConfirmDialog(
                title = "商家备注",
                fields = remarkFields,
                onValueChange = { _, v -> model.setRemarkText(v) },
                onConfirm = { model.submitRemark() },
                onDismiss = { model.dismissDialogs() },
                description = "仅自己可见，买家看不到。留空即清空。",
                error = actionError,
                confirmText = "保存",
                busy = busy,
                requireInput = false,
            )
        }

        // 手工发卡确认弹窗（description 传完整话术；无输入框）。
        if (deliverDialog) {
            // There are no fields, so value changes are ignored and only confirm or dismiss
            // matter.
            InputConfirmDialog(
                title = "手工发卡",
                fields = emptyList(),
                onValueChange = { _, _ -> },
                onConfirm = { model.submitManualDeliver() },
                onDismiss = { model.dismissDialogs() },
                description = "将从卡密池按顺序发放本单所需的卡密。全部发完后订单直接完成（不需买家确认收货）；卡密不足时一张都不会发出。",
                error = actionError,
                confirmText = "确认发卡",
                busy = busy,
                confirmOnly = true,
            )
        }
    }
}
