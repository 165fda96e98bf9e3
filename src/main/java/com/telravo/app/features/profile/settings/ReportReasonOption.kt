/*
 * One report reason with its code, text, a high-risk flag and a selection cap.
 */
package com.telravo.app.features.profile.settings

data class ReportReasonOption(
    val code: String,
    val text: String,
    val highRisk: Boolean = false,
    val maxSelect: Int = 1,
)
