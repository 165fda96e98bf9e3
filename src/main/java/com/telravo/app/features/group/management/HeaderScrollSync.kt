/*
 * Copies the header's scrolled flag into the model once per call, reading it a single time.
 */
package com.telravo.app.features.group.management

import androidx.compose.runtime.State

/** Pushes the current header scroll state into the model. */
internal suspend fun syncHeaderScrolled(
    model: GroupManagementScreenModel,
    scrolled: State<Boolean>,
) {
    model.updateHeaderScrolled(scrolled.value)
}
