package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantField

class GroupBuyMerchantDealEditScreen : Screen {

    // Draws the editable groups of the deal form, their items and their buttons.
    @Composable
    private fun ColumnScope.groupEditorContent(
        model: GroupBuyMerchantDealEditScreenModel,
        state: State<GroupBuyMerchantDealForm>
    ) {
        // Each callback captures the group and item indices of this composition; the model
        // resolves them against the form when the callback runs.
        currentForm(state).contents.forEachIndexed { groupIndex, group ->
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MerchantField(
                        value = group.groupName,
                        onValueChange = { model.updateGroupName(groupIndex, it) },
                        placeholder = "分组名，如：荤菜",
                        modifier = Modifier.weight(1f)
                    )
                    // Deleting a group is offered only while more than one group exists, so this
                    // screen never lets the user remove the last group.
                    if (currentForm(state).contents.size > 1) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "删除分组",
                            color = GroupBuyColors.accent,
                            fontSize = 12.sp,
                            modifier = Modifier.groupBuyClickable { model.removeGroup(groupIndex) }
                        )
                    }
                }
                group.items.forEachIndexed { itemIndex, item ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                GroupBuyColors.searchBg,
                                RoundedCornerShape(10.dp)
                            )
                            .padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            MerchantField(
                                value = item.name,
                                onValueChange = { model.updateItem(groupIndex, itemIndex) { c -> c.copy(name = it) } },
                                placeholder = "内容名称，如：精品肥牛",
                                modifier = Modifier.weight(1f)
                            )
                            // Same rule per group: the last item of a group shows no delete
                            // action, so every group keeps at least one item from here.
                            if (group.items.size > 1) {
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    "删除",
                                    color = GroupBuyColors.accent,
                                    fontSize = 12.sp,
                                    modifier = Modifier.groupBuyClickable { model.removeItem(groupIndex, itemIndex) }
                                )
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Quantity and value ask for a decimal keyboard, while unit keeps the
                            // default keyboard for text.
                            GbMiniField(
                                value = item.quantity,
                                placeholder = "数量",
                                keyboardType = KeyboardType.Decimal,
                                onValueChange = { model.updateItem(groupIndex, itemIndex) { c -> c.copy(quantity = it) } },
                                modifier = Modifier.weight(1f)
                            )
                            GbMiniField(
                                value = item.unit,
                                placeholder = "单位",
                                onValueChange = { model.updateItem(groupIndex, itemIndex) { c -> c.copy(unit = it) } },
                                modifier = Modifier.weight(1f)
                            )
                            // Weights 1 : 1 : 1.2 split the row's free width out of 3.2, so the
                            // value field gets 37.5% and the other two get 31.25% each, after the
                            // 6.dp gaps.
                            GbMiniField(
                                value = item.valueYuan,
                                placeholder = "价值(元)",
                                keyboardType = KeyboardType.Decimal,
                                onValueChange = { model.updateItem(groupIndex, itemIndex) { c -> c.copy(valueYuan = it) } },
                                modifier = Modifier.weight(1.2f)
                            )
                        }
                    }
                }
                GbSmallButton("＋ 添加内容项") { model.addItem(groupIndex) }
            }
        }
        // Placed after the loop, so the add-group button shows once, even when the form has no
        // groups.
        GbSmallButton("＋ 添加分组") { model.addGroup() }
    }

}
