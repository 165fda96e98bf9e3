package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.api.MineApi

internal suspend fun checkWalletAuth(
    showSetPasswordDialog: MutableState<Boolean>,
    showAuthDialog: MutableState<Boolean>
) {
    // A failed check leaves the state unknown, so the set-password dialog does not show.
    val hasPayPassword = try {
        MineApi.checkPayPass()
    } catch (e: Exception) {
        true
    }
    if (!hasPayPassword) showSetPasswordDialog.value = true

    // Errors are ignored. The check below reads the cached local user either way.
    try {
        MineApi.getInfo()
    } catch (_: Exception) {}
    val localUser = MineApi.getCachedLocalUser()
    val authStatus = localUser?.auth
    // Any auth value other than "1" prompts the verification dialog
    if (authStatus != "1") {
        showAuthDialog.value = true
    }
}
