package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyMerchantDealSku
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.merchant.components.MerchantField

/**
 * Builds the editable row from a server SKU. Stock and both prices become strings so text fields
 * can edit them, and the prices are turned from cents into yuan text.
 */
private fun GroupBuyMerchantDealSku.toRow() = GbSkuRow(
    id = id,
    specName = specName,
    soldCount = soldCount,
    lockedStock = lockedStock,
    stockInput = stock.toString(),
    priceYuan = gbMerchantYuanInput(salePriceCents),
    originalPriceYuan = gbMerchantYuanInput(originalPriceCents),
)

/**
 * Stacks a small label above a MerchantField. The hint is used as the field's placeholder.
 */
@Composable
private fun GbSkuField(
    label: String,
    value: String,
    hint: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = GroupBuyColors.hintText, fontSize = 11.sp)
        MerchantField(value = value, onValueChange = onValueChange, placeholder = hint, keyboardType = keyboardType)
    }
}
