package com.telravo.app.features.groupbuy.merchant

// Default per-item value for the lazy list: always null
private fun nullItemKey(item: Any?): Nothing? = null
