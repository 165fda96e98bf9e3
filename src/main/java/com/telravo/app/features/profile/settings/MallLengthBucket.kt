package com.telravo.app.features.profile.settings

/** 号码分段：按位数分组 */
internal data class MallLengthBucket(
    val key: String,
    val label: String,
    val match: (Int) -> Boolean,
)
