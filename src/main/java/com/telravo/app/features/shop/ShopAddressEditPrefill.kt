/*
 * Copies a loaded address into the edit form's mutable states once: it returns early while no
 * address is loaded or after an earlier fill.
 */
package com.telravo.app.features.shop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telravo.app.api.model.ShopAddress

/**
 * 编辑模式预填：已有地址加载后把各字段填入表单。
 *
 * `prefilled` 作为哨兵，只预填一次，避免覆盖用户之后的输入。
 */
private suspend fun prefillShopAddressEdit(
    existing: State<ShopAddress?>, prefilled: MutableState<Boolean>,
    name: MutableState<String>, phone: MutableState<String>,
    province: MutableState<String>, city: MutableState<String>,
    district: MutableState<String>, detail: MutableState<String>,
    postalCode: MutableState<String>, isDefault: MutableState<Boolean>,
) {
    val addr = existing.value ?: return
    // This is checked after the null return, so the sentinel stays false until an address arrives
    // and a later call can still fill.
    if (prefilled.value) return
    name.value = addr.receiverName
    phone.value = addr.receiverPhone
    province.value = addr.province
    city.value = addr.city
    district.value = addr.district
    detail.value = addr.detail
    postalCode.value = addr.postalCode
    // isDefault is an integer here; only 1 maps to true, so 0 or any other value leaves the flag
    // off.
    isDefault.value = addr.isDefault == 1
    prefilled.value = true
}
