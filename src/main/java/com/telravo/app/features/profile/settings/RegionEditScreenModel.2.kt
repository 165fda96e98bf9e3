package com.telravo.app.features.profile.settings

/**
 * Province-name suffixes, longest first; keep that order when adding entries.
 */
private val PROVINCE_SUFFIXES: List<String> = listOf(
    "特别行政区", // 香港特别行政区/澳门特别行政区 放最前,先处理
    "自治区", "省", "市",
)
