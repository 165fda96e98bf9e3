/*
 * Tracks unsaved shop edits by keeping each field beside its baseline; dirty flags are recomputed
 * on every read.
 */
package com.telravo.app.features.merchant.shop

/** 未保存草稿(脏状态跟踪)。dirty = 当前值≠基线值。 */
data class MerchantShopDraft(
    val desc: String = "",
    val phone: String = "",
    val logo: String = "",
    val baseDesc: String = "",
    val basePhone: String = "",
    val baseLogo: String = "",
) {
    /**
     * Comparison is exact, so an added trailing space counts as a change.
     */
    val descDirty: Boolean get() = desc != baseDesc
    val phoneDirty: Boolean get() = phone != basePhone
    val logoDirty: Boolean get() = logo != baseLogo
    val hasChanges: Boolean get() = descDirty || phoneDirty || logoDirty
}
