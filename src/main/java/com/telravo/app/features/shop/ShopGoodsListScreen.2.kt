package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowLeft2
import io.github.rabehx.iconsax.outline.closeCircle

/**
 * This order is the left-to-right order of the sort row; ShopSortRow always shows exactly these
 * five.
 */
private val ShopSortOptions = listOf(
    ShopSort.DEFAULT,
    ShopSort.HOT,
    ShopSort.NEW,
    ShopSort.PRICE_ASC,
    ShopSort.PRICE_DESC,
)

/** 搜索框：可自动获取焦点，IME 搜索按钮或“搜索”文字触发提交。 */
@Composable
internal fun ShopSearchTopBar(
    value: String,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
    autoFocus: Boolean = true,
) {
    // Seeded from value only on first composition; later changes to value are not copied into
    // text, because remember has no key.
    var text by remember { mutableStateOf(value) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // Keyed on Unit, so this runs once when the bar enters composition; turning autoFocus on later
    // does not request focus.
    LaunchedEffect(Unit) { if (autoFocus) focusRequester.requestFocus() }

    // Clearing focus first dismisses the keyboard before the caller reacts, and trimming means a
    // query of only spaces is submitted as "".
    fun submit(query: String) {
        focusManager.clearFocus()
        onSubmit(query.trim())
    }

    Column(Modifier.fillMaxWidth().background(ShopColors.cardBg)) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().height(48.dp)
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(38.dp).clickableNoRipple(onCancel),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.arrowLeft2,
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp),
                    tint = ShopColors.titleText,
                )
            }
            Row(
                modifier = Modifier
                    .weight(1f).height(36.dp)
                    .background(ShopColors.cardBg, RoundedCornerShape(18.dp))
                    .border(1.dp, ShopColors.accentBorder, RoundedCornerShape(18.dp))
                    .padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f).focusRequester(focusRequester).registerImeTapRegion(),
                    textStyle = TextStyle(color = ShopColors.titleText, fontSize = 13.sp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submit(text) }),
                    cursorBrush = SolidColor(ShopColors.accent),
                    decorationBox = { inner ->
                        if (text.isEmpty()) Text("搜索商品", color = ShopColors.hintText, fontSize = 13.sp)
                        inner()
                    },
                )
                // The clear button exists only while there is text, so its 28dp slot opens up and
                // collapses as the user types.
                if (text.isNotEmpty()) {
                    Box(
                        modifier = Modifier.size(28.dp).clickableNoRipple({ text = ""; submit("") }),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Iconsax.Outline.closeCircle, contentDescription = "清空", modifier = Modifier.size(16.dp), tint = ShopColors.hintText)
                    }
                }
            }
            Text(
                "搜索",
                color = ShopColors.accent, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clickableNoRipple({ submit(text) }).padding(horizontal = 8.dp, vertical = 6.dp),
            )
            Text(
                "取消",
                color = ShopColors.subText, fontSize = 14.sp,
                modifier = Modifier.clickableNoRipple(onCancel).padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
    }
}

/** 排序条：固定 5 项，选中项高亮。 */
@Composable
internal fun ShopSortRow(current: ShopSort, onSelect: (ShopSort) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg)
            .padding(horizontal = 14.dp, vertical = 8.dp + 1.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        ShopSortOptions.forEach { sort ->
            val active = sort == current
            // This remember sits inside the loop, so each source is tied to its position in the
            // call order; that holds because ShopSortOptions never changes length or order.
            val interaction = remember { MutableInteractionSource() }
            Text(
                text = sort.label,
                color = if (active) ShopColors.accent else ShopColors.subText,
                fontSize = 13.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable(interactionSource = interaction, indication = null) { onSelect(sort) },
            )
        }
    }
}
