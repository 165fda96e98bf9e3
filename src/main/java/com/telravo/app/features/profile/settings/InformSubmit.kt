/*
 * Passes Compose state to InformScreenModel.submit, turning the selected set into a list and
 * trimming the free-text fields first.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

/**
 * 提交举报
 */
internal fun submit(
    selectedCodes: MutableState<Set<String>>,
    content: MutableState<String>,
    screenModel: InformScreenModel,
    uploadedUrls: List<String>,
    contactText: MutableState<String>
) {
    screenModel.submit(
        selectedCodes.value.toList(),
        content.value.trim(),
        uploadedUrls,
        contactText.value.trim()
    )
}
