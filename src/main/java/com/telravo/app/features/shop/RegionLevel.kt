package com.telravo.app.features.shop

/**
 * 级联选择的层级：省 → 市 → 区县。
 */
internal enum class RegionLevel { PROVINCE, CITY, DISTRICT }
