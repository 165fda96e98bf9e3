/*
 * Pairs an optional integer key with a label; equality compares both.
 */
package com.telravo.app.features.profile.settings

internal data class WithdrawStatusChip(
    val key: Int?,
    val label: String
)
