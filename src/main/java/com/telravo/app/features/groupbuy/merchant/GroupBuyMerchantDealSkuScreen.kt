/*
 * Shows a screen where a merchant edits the stock, sale price and original price of each SKU of
 * one group-buy deal. Content builds a screen model from dealId and collects its state flows. Each
 * field edit goes to model.updateRow with the row's index, and the save button calls model.save.
 * Two flags drive navigation: done pops the screen and expired swaps it for the merchant login
 * screen. toRow turns an API SKU into the editable row form, and GbSkuField lays out one labelled
 * input.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyCardShape
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.api.model.GroupBuyMerchantDealSku
import com.telravo.app.features.merchant.components.MerchantField

/** 团购商家「库存 / 价格」— 只改每个 SKU 的库存 + 售价/门市价。 */
data class GroupBuyMerchantDealSkuScreen(
    val dealId: String,
    val dealTitle: String = "",
) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen instance across recompositions, so
        // edits held in rows survive redraws; dealId is read only when the model is first created.
        val model = rememberScreenModel { GroupBuyMerchantDealSkuScreenModel(dealId) }
        // Each flow is collected as Compose state, so any change to rows, loading, saving, error,
        // done or expired recomposes the screen.
        val rows by model.rows.collectAsState()
        val loading by model.loading.collectAsState()
        val saving by model.saving.collectAsState()
        val error by model.error.collectAsState()
        val done by model.done.collectAsState()
        val expired by model.expired.collectAsState()

        // The effect is keyed on done, so it reruns only when the flag changes and pops once it
        // turns true, for example after a successful save.
        LaunchedEffect(done) { if (done) AppNavigator.pop() }
        // replace rather than push removes this screen from the back stack, so going back from the
        // login screen does not return to an expired session.
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen()) }

        Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = "库存 / 价格", onBack = { AppNavigator.pop() })
            // Branch order matters: loading is checked first, so an empty list is treated as "no
            // specs" only once loading has finished.
            when {
                loading -> GroupBuyLoading(Modifier.weight(1f))
                // With no rows, a non-blank error takes the empty view's place; otherwise the
                // placeholder text is shown.
                rows.isEmpty() -> GroupBuyEmptyView(
                    if (error.isNotBlank()) error else "该商品还没有规格",
                    Modifier.weight(1f),
                )
                else -> {
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        if (dealTitle.isNotBlank()) {
                            Text(dealTitle, color = GroupBuyColors.subText, fontSize = 13.sp, maxLines = 2)
                        }
                        Text(
                            "库存填「调整后」的总数；已锁定库存不能被覆盖。改动即时生效，不影响已售出订单。",
                            color = GroupBuyColors.hintText, fontSize = 11.sp, lineHeight = 16.sp,
                        )
                        // The list index i identifies the row in every updateRow call, so the rows
                        // list must keep its order while the user edits.
                        rows.forEachIndexed { i, row ->
                            Column(
                                Modifier.fillMaxWidth()
                                    .background(GroupBuyColors.cardBg, GroupBuyCardShape)
                                    .padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(7.dp),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // A blank spec name falls back to a numbered label that counts
                                    // from 1, so the row at index 2 shows "规格 3".
                                    Text(
                                        row.specName.ifBlank { "规格 ${i + 1}" },
                                        modifier = Modifier.weight(1f),
                                        color = GroupBuyColors.titleText, fontSize = 14.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    // Locked and sold counts are shown for reference only; no
                                    // field on this screen edits them.
                                    Text(
                                        "已锁定 ${row.lockedStock} · 已售 ${row.soldCount}",
                                        color = GroupBuyColors.hintText, fontSize = 11.sp,
                                    )
                                }
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Each change copies the row with only that field replaced,
                                    // and the other fields are kept as they are.
                                    GbSkuField(
                                        label = "售价(元)", value = row.saleYuan,
                                        hint = "售价(元)", modifier = Modifier.weight(1f),
                                        keyboardType = KeyboardType.Decimal,
                                        onValueChange = { v -> model.updateRow(i) { it.copy(saleYuan = v) } },
                                    )
                                    GbSkuField(
                                        label = "门市价(元)", value = row.originalYuan,
                                        hint = "门市价(元)", modifier = Modifier.weight(1f),
                                        keyboardType = KeyboardType.Decimal,
                                        onValueChange = { v -> model.updateRow(i) { it.copy(originalYuan = v) } },
                                    )
                                    // Anything that is not a digit is dropped before it is stored,
                                    // so typing "12a3" keeps "123" and "-5" keeps "5".
                                    GbSkuField(
                                        label = "库存", value = row.stock,
                                        hint = "库存", modifier = Modifier.weight(1f),
                                        keyboardType = KeyboardType.Number,
                                        onValueChange = { v ->
                                            model.updateRow(i) { it.copy(stock = v.filter { c -> c.isDigit() }) }
                                        },
                                    )
                                }
                            }
                        }
                        // The error line sits below the rows here, while the empty-list branch
                        // shows the error inside the empty view instead.
                        MerchantErrorLine(error)
                        // enabled is tied to !saving, so the button cannot start a second save
                        // while one is in progress.
                        MerchantPrimaryButton(
                            "保存调整",
                            enabled = !saving, loading = saving,
                            onClick = { model.save() },
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}

/**
 * Maps an API SKU into an editable row. skuId, specName, soldCount and lockedStock are copied as
 * they are. stock becomes text for the input field. Both price-in-cents values go through
 * gbMerchantYuanInput to form their field text.
 */
internal fun GroupBuyMerchantDealSku.toRow() = GbSkuRow(
    skuId = id,
    specName = specName,
    soldCount = soldCount,
    lockedStock = lockedStock,
    stock = stock.toString(),
    saleYuan = gbMerchantYuanInput(salePriceCents),
    originalYuan = gbMerchantYuanInput(originalPriceCents),
)

/**
 * Stacks a small label above a MerchantField and passes value, placeholder hint, keyboard type and
 * change callback through unchanged; the callers on this screen give label and hint the same text.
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
