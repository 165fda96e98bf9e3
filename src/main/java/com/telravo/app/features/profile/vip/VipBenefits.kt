package com.telravo.app.features.profile.vip

/**
 * limitsDisabled defaults to false, so callers must set it explicitly.
 */
data class VipBenefits(
    val rows: List<VipBenefitRow>,
    val limitsDisabled: Boolean = false
)
