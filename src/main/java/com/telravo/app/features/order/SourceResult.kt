package com.telravo.app.features.order

/** 单个源的拉取结果：订单列表、是否还有更多、是否成功。 */
internal data class SourceResult<T>(val orders: List<T>, val hasMore: Boolean, val success: Boolean)
