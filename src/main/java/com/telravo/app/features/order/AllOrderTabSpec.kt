package com.telravo.app.features.order

/** 订单 Tab：键、标题，以及商城与社团两个源各自对应的状态（可为 null）。 */
private data class AllOrderTabSpec(
    val key: String,
    val label: String,
    val shopStatus: String?,
    val gbStatus: String?,
)
