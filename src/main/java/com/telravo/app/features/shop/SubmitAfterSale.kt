/*
 * Sends an after-sale request through the screen model and, on a non-null result, shows a toast
 * that matches the request type and closes the screen.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.model.ShopAfterSaleApplied
import com.telravo.app.core.ui.AppToast

/**
 * submitAfterSale 按钮提交：调接口 + Toast + 返回。
 */
internal suspend fun submitAfterSale(
    model: ShopAfterSaleApplyScreenModel,
    uploadedUrls: List<String>,
    navigator: Navigator,
    type: String,
    reason: String,
    description: String,
) {
    // 提交前记录类型，提交期间状态可能变化
    val isReturnRefund = type == "return_refund"
    // The description is trimmed before it is sent; images are the already-uploaded URLs.
    val applied: ShopAfterSaleApplied? = model.submit(
        reason = reason,
        type = type,
        description = description.trim(),
        images = uploadedUrls,
    )
    // On a null result nothing happens here, so the screen stays open.
    if (applied != null) {
        AppToast.show(
            if (isReturnRefund) "退货申请已提交，请等待商家处理"
            else "退款申请已提交，请等待商家处理",
        )
        navigator.pop()
    }
}
