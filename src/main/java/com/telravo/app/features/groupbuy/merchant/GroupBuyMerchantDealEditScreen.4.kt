package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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

    // Validity-period, time-slot, weekday and holiday-rule section of the editor.
    @Composable
    private fun ColumnScope.validitySection(
        model: GroupBuyMerchantDealEditScreenModel,
        state: State<GroupBuyMerchantDealForm>,
    ) {
        GbFieldLabel("有效期类型", required = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Switching type changes only validityType, so dates or days typed earlier stay in the
            // form.
            GbChip("固定日期区间", state.value.validityType == 1, onClick = {
                model.editForm { it.copy(validityType = 1) }
            })
            GbChip("购买后 N 天", state.value.validityType == 2, onClick = {
                model.editForm { it.copy(validityType = 2) }
            })
        }
        // Only validityType 1 shows the date range. Any other value, not just 2, falls through to
        // the days field.
        if (state.value.validityType == 1) {
            GbFieldLabel("开始时间", required = true)
            MerchantField(state.value.validStartTime, { v -> model.editForm { it.copy(validStartTime = v) } }, "yyyy-MM-dd HH:mm")
            GbFieldLabel("结束时间", required = true)
            MerchantField(state.value.validEndTime, { v -> model.editForm { it.copy(validEndTime = v) } }, "yyyy-MM-dd HH:mm")
        } else {
            GbFieldLabel("购买后有效天数", required = true)
            // Non-digits are stripped on every edit, so pasting "180天" stores "180". Clearing the
            // field stores an empty string.
            MerchantField(
                state.value.validDays,
                { v -> model.editForm { it.copy(validDays = v.filter(Char::isDigit)) } },
                "如 180",
                keyboardType = KeyboardType.Number,
            )
        }

        GbFieldLabel("可用时段")
        // Rows are addressed by list position. The idx passed to updateTimeRule and removeTimeRule
        // is the index at composition time.
        state.value.timeRules.forEachIndexed { idx, rule ->
            Row(
                Modifier.padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                GbMiniField(rule.start, "10:00", modifier = Modifier.weight(1f)) { v ->
                    model.updateTimeRule(idx) { it.copy(start = v) }
                }
                Text("至", color = GroupBuyColors.subText, fontSize = 12.sp)
                GbMiniField(rule.end, "22:00", modifier = Modifier.weight(1f)) { v ->
                    model.updateTimeRule(idx) { it.copy(end = v) }
                }
                // The delete link shows only while more than one rule exists, so the UI can never
                // empty the time-rule list. Each row stays reachable.
                if (state.value.timeRules.size > 1) {
                    Text(
                        "删除",
                        color = GroupBuyColors.accent,
                        fontSize = 12.sp,
                        modifier = Modifier.groupBuyClickable { model.removeTimeRule(idx) },
                    )
                }
            }
        }
        GbSmallButton("＋ 添加时段") { model.addTimeRule() }

        GbFieldLabel("可用星期", required = true)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            GB_WEEKDAYS.forEach { (name, bit) ->
                val selected = (state.value.weekdays and bit) != 0
                GbChip(name, selected, true, onClick = { model.toggleWeekday(bit) })
            }
        }

        GbFieldLabel("节假日规则")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // If holidayRule holds a value other than 0, 1 or 2, no chip appears selected.
            listOf(0 to "不限", 1 to "节假日不可用", 2 to "仅节假日可用").forEach { (value, name) ->
                GbChip(name, state.value.holidayRule == value, onClick = { model.editForm { it.copy(holidayRule = value) } })
            }
        }

    }
}
