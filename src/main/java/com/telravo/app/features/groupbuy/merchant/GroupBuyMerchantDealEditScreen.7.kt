package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.model.GroupBuyMerchantStore
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantField

// Voyager screen for editing a group-buy deal.
internal data class GroupBuyMerchantDealEditScreen(
    val dealId: String = "",
) : Screen {

    @Composable
    private fun ColumnScope.StoreList(
        stores: androidx.compose.runtime.State<List<GroupBuyMerchantStore>>,
        form: androidx.compose.runtime.State<GroupBuyMerchantDealForm>,
        model: GroupBuyMerchantDealEditScreenModel,
    ) {
        // Reading the State once gives the empty check and the loop the same list in this
        // composition.
        val readStores = stores.value
        // An empty list shows only the hint, because forEach then draws no rows.
        if (readStores.isEmpty()) {
            Text("还没有可用门店，请先在商家中心创建门店。", color = GroupBuyColors.HintText, fontSize = 12.sp)
        }
        // Selection comes from form.storeIds on every recomposition. Tapping a row only calls
        // model.toggleStore, and the highlight and label follow once the form state changes.
        readStores.forEach { store ->
            val selected = form.value.storeIds.contains(store.id)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (selected) GroupBuyColors.AccentSoft else GroupBuyColors.SearchBg,
                        RoundedCornerShape(10.dp),
                    )
                    .groupBuyClickable(onClick = { model.toggleStore(store.id) })
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name and address column all width left over, so the
                // trailing label is never pushed off the row. Long text is cut with an ellipsis
                // instead.
                Column(Modifier.weight(1f)) {
                    // A blank store name shows a fixed placeholder, so the row never looks empty.
                    Text(
                        text = store.name.ifBlank { "未命名门店" },
                        color = GroupBuyColors.TitleText,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = store.address,
                        color = GroupBuyColors.HintText,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    if (selected) "已选" else "选择",
                    color = if (selected) GroupBuyColors.Accent else GroupBuyColors.SubText,
                    fontSize = 12.sp,
                )
            }
        }
    }

    @Composable
    private fun ColumnScope.PurchaseNoticeField(
        model: GroupBuyMerchantDealEditScreenModel,
        form: androidx.compose.runtime.State<GroupBuyMerchantDealForm>,
    ) {
        MerchantField(
            value = form.value.purchaseNotice,
            onValueChange = { v -> model.editForm { it.copy(purchaseNotice = v) } },
            placeholder = "每行一条，例如：\n每桌限用 2 张\n不可与店内其他优惠同享",
            minLines = 5,
        )
    }

    // Closes the category picker and writes the chosen category into the form.
    private fun onCategoryPicked(
        model: GroupBuyMerchantDealEditScreenModel,
        categoryPickerVisible: MutableState<Boolean>,
        id: String,
        name: String,
    ) {
        categoryPickerVisible.value = false
        // Id and name are written in one copy, so the form never holds a category id paired with
        // another category's name.
        model.editForm { it.copy(categoryId = id, categoryName = name) }
    }

}
