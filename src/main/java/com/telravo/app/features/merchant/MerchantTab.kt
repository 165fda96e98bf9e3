package com.telravo.app.features.merchant

/** 状态筛选分段的一项：key 为传给接口的状态值（空串=全部），label 为展示文案。 */
data class MerchantTab(val key: String, val label: String)
