package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyProviderApplyDetail
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.merchant.components.MerchantField

/** Provider-type tabs: 企业 = 1, 个体工商户 = 2. */
@Composable
private fun EditableFormProviderTabs(
    model: GroupBuyProviderApplyScreenModel,
    state: State<Int>,
) {
    // Each tab has weight 1f, so the two split the row width evenly.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The codes 1 and 2 must match what setProviderType stores; any other state value leaves
        // both tabs unselected.
        GbProviderTab(
            text = "企业",
            selected = state.value == 1,
            onClick = { model.setProviderType(1) },
            modifier = Modifier.weight(1f),
        )
        GbProviderTab(
            text = "个体工商户",
            selected = state.value == 2,
            onClick = { model.setProviderType(2) },
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun EditableFormBusinessNameField(
    model: GroupBuyProviderApplyScreenModel,
    state: State<String>,
) {
    // Reading state.value inside this small composable means a change to this one value recomposes
    // only this field.
    val businessName = state.value
    MerchantField(businessName, { model.setBusinessName(it) }, "营业执照上的名称")
}

@Composable
private fun EditableFormCreditCodeField(
    model: GroupBuyProviderApplyScreenModel,
    state: State<String>,
) {
    val creditCode = state.value
    MerchantField(creditCode, { model.setCreditCode(it) }, "18 位统一社会信用代码")
}

@Composable
private fun EditableFormPersonNameField(
    model: GroupBuyProviderApplyScreenModel,
    state: State<String>,
) {
    val personName = state.value
    MerchantField(personName, { model.setPersonName(it) }, "身份证姓名")
}

@Composable
private fun EditableFormLegalIdNoField(
    model: GroupBuyProviderApplyScreenModel,
    detail: GroupBuyProviderApplyDetail?,
    state: State<String>,
) {
    val legalIdNo = state.value
    // A null detail and a blank masked value both count as no saved ID, which gives the plain "18
    // 位身份证号" placeholder.
    val masked = detail?.legalIdNoMasked
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        MerchantField(
            legalIdNo,
            { model.setLegalIdNo(it) },
            if (!masked.isNullOrBlank()) "留空表示不修改" else "18 位身份证号",
        )
        // A saved ID exists: show its masked form and that an empty field keeps it.
        if (!masked.isNullOrBlank()) {
            Text(
                text = "已保存：$masked，留空不修改",
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
            )
        }
    }
}
