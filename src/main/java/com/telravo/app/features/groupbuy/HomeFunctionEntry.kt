package com.telravo.app.features.groupbuy

import androidx.compose.ui.graphics.vector.ImageVector
import com.telravo.app.api.model.GroupBuyCategory

/**
 * 首页功能入口的渲染模型。
 */
private data class HomeFunctionEntry(
    val key: String,
    val label: String,
    val iconUrl: String = "",
    val icon: ImageVector? = null,
    val category: GroupBuyCategory? = null,
    val isMore: Boolean = false,
)
