package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator

data class GroupBuyMerchantDealEditScreen(val storeId: String, val dealId: String) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps this model across recompositions, so form edits are not reset.
        val model = rememberScreenModel { GroupBuyMerchantDealEditScreenModel(storeId, dealId) }
        val state = model.state.collectAsState()
        val navigator = LocalNavigator.current

        GbPageScaffold(title = "商品编辑", navigator = navigator) {
            GbEditSection("退款与有效期") {
                editSectionContent(model, state)
            }
        }
    }
}

// Refund options of the deal form
@Composable
private fun ColumnScope.editSectionContent(
    model: GroupBuyMerchantDealEditScreenModel,
    state: State<GroupBuyMerchantDealForm>,
) {
                            // Reading through the delegate here, rather than passing the form
                            // value in, means changes to the form recompose this section.
                            val form by state
                            // Each toggle passes editForm a copy of the form with only its own
                            // flag changed.
                            GbChipRow("未使用可退", form.unusedRefundable) { checked -> model.editForm { it.copy(unusedRefundable = checked) } }
                            GbChipRow("过期自动退", form.expireAutoRefund) { checked -> model.editForm { it.copy(expireAutoRefund = checked) } }
                            GbChipRow("支持部分退款", form.partialRefundEnabled) { checked -> model.editForm { it.copy(partialRefundEnabled = checked) } }
                            GbFieldLabel("退款审核方式")
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // The two chips form one choice: 1 means automatic refund and 2
                                // means merchant review, so any other value leaves neither
                                // selected.
                                GbChip(
                                    text = "自动退款",
                                    selected = form.refundAuditMode == 1,
                                ) { model.editForm { it.copy(refundAuditMode = 1) } }
                                GbChip(
                                    text = "商家审核",
                                    selected = form.refundAuditMode == 2,
                                ) { model.editForm { it.copy(refundAuditMode = 2) } }
                            }
}
