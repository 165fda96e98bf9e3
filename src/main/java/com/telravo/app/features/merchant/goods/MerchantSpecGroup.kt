package com.telravo.app.features.merchant.goods

/** 一个规格组（如「版本」）下的若干可选值（如「单端」「双端」）。 */
data class MerchantSpecGroup(val name: String, val values: List<String>)
