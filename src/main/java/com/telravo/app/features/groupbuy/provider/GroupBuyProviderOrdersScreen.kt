package com.telravo.app.features.groupbuy.provider

/**
 * 供应商团队订单筛选项（UI 标签 → 传给 API 的状态码）。
 */
val ORDER_FILTERS = listOf(
    "全部" to null,
    "待使用" to 20,
    "已完成" to 30,
    "退款" to 50,
)
