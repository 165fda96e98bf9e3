package com.telravo.app.features.groupbuy.components

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 拼团模块尺寸：卡片圆角、内边距与常用字号。 */
object GroupBuyDimens {
    val cornerCard = 12.dp
    val cardPadding = 14.dp
    val sp11 = 11.sp
    val sp14 = 14.sp
}
