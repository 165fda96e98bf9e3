package com.telravo.app.features.groupbuy.provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.telravo.app.features.merchant.components.MerchantField

// Input fields of the editable form: business address, validity date, contact name,
// contact phone, settlement email, bank name, bank branch and account name.
// Each field reads its current value from the state and writes changes back to the model.
@Composable
private fun addressDetailField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = editableFormValue11(state)
    // Binding the method reference inside remember(model) keeps one callback instance across
    // recompositions, so MerchantField sees a stable parameter; a new reference is made only when
    // a different model is passed.
    val onValue = remember(model) { model::updateAddressDetail }
    MerchantField(value, onValue, "经营场所详细地址（≥5 字）")
}

@Composable
private fun validityField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = editableFormValue6(state)
    val onValue = remember(model) { model::updateValidUntil }
    // The hint invites leaving this blank for an open-ended validity, so an empty string is an
    // expected value here.
    MerchantField(value, onValue, "如 2030-12-31；长期有效可留空")
}

@Composable
private fun contactNameField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = editableFormValue8(state)
    val onValue = remember(model) { model::updateContactName }
    MerchantField(value, onValue, "联系人姓名")
}

@Composable
private fun contactPhoneField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = editableFormValue9(state)
    val onValue = remember(model) { model::updateContactPhone }
    // Only the keyboard type differs from the plain fields; input is not filtered here.
    MerchantField(value, onValue, "联系人手机号", keyboardType = KeyboardType.Phone)
}

@Composable
private fun settlementEmailField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = editableFormValue10(state)
    val onValue = remember(model) { model::updateContactEmail }
    // The hint marks this field optional, so an empty value is expected.
    MerchantField(value, onValue, "选填，用于接收结算通知", keyboardType = KeyboardType.Email)
}

@Composable
private fun bankNameField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = editableFormValue12(state)
    val onValue = remember(model) { model::updateBankName }
    MerchantField(value, onValue, "如 中国工商银行")
}

@Composable
private fun bankBranchField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = editableFormValue13(state)
    val onValue = remember(model) { model::updateBankBranch }
    MerchantField(value, onValue, "选填，如 杭州西湖支行")
}

@Composable
private fun accountNameField(model: GroupBuyProviderApplyScreenModel, state: State<String>) {
    val value = editableFormValue14(state)
    val onValue = remember(model) { model::updateAccountName }
    MerchantField(value, onValue, "与主体名称一致")
}
