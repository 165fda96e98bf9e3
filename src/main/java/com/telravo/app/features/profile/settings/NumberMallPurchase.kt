/*
 * Places a number-mall order and, when a balance order comes back paid or a channel payment
 * succeeds, reloads the item list for the active tab. It sets isPaying for the whole flow and
 * passes any non-blank payload to payWithChannel. Each result is reported through AppToast. The
 * MutableState arguments are UI state shared with the caller, so the caller sees changes to the
 * sheet, the selection and the lists directly.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.api.NumberMallApi
import com.telravo.app.api.model.NumberMallItem
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.payment.payWithChannel
import com.telravo.app.core.ui.AppToast

/**
 * 购买选中的靓号
 */
internal suspend fun purchaseNumber(
    itemId: String,
    payMethod: String,
    groupId: String,
    isPaying: MutableState<Boolean>,
    showSheet: MutableState<Boolean>,
    selectedItem: MutableState<NumberMallItem?>,
    selectedTab: MutableState<Int>,
    userItems: MutableState<List<NumberMallItem>>,
    groupItems: MutableState<List<NumberMallItem>>
) {
    isPaying.value = true
    try {
        // A groupId that is not a number, such as "abc" or "", is sent as null, while "42" is sent
        // as 42.
        val response = NumberMallApi.createOrder(itemId, payMethod, groupId.toLongOrNull())
        if (response == null) {
            AppToast.show("下单失败，请重试")
        } else if (payMethod == "balance" && response.status == "paid") {
            AppToast.show("购买成功！靓号 ${response.number} 已绑定")
            showSheet.value = false
            selectedItem.value = null
            // Tab 0 reloads the user list and any other tab reloads the group list, so the list
            // for the other tab is left as it was.
            if (selectedTab.value == 0) {
                val refreshed = NumberMallApi.getItems("user")
                userItems.value = refreshed.list
            } else {
                val refreshed = NumberMallApi.getItems("group")
                groupItems.value = refreshed.list
            }
        } else if (response.payPayload.isNotBlank()) {
            // The sheet is hidden before payment starts, whatever the outcome turns out to be.
            showSheet.value = false
            if (AppConfig.App.debug) {
                println("🟢 [NumberMallScreen] 调起支付, payMethod=$payMethod, payPayload len=${response.payPayload.length}")
            }

            val outcome = payWithChannel(payMethod, response.payPayload)
            when (outcome) {
                is com.telravo.app.core.payment.PayOutcome.Success -> {
                    // 支付成功后延迟刷新
                    kotlinx.coroutines.delay(1500)
                    AppToast.show("支付成功！靓号 ${response.number} 已绑定")
                    if (selectedTab.value == 0) {
                        val refreshed = NumberMallApi.getItems("user")
                        userItems.value = refreshed.list
                    } else {
                        val refreshed = NumberMallApi.getItems("group")
                        groupItems.value = refreshed.list
                    }
                }
                is com.telravo.app.core.payment.PayOutcome.Failed -> {
                    AppToast.show("支付失败：${outcome.reason}")
                }
            }
        } else {
            // Reached when an order exists but is neither paid by balance nor carries a payment
            // payload.
            AppToast.show("订单已创建，请等待支付回调")
        }
    } catch (e: Exception) {
        AppToast.show("操作失败：${e.message}")
    } finally {
        // Runs after every path, including exceptions, so the busy flag and the selection are
        // always cleared.
        isPaying.value = false
        selectedItem.value = null
    }
}
