/*
 * Revokes the user's real-name verification and mirrors the result in shared Compose state. Every
 * outcome closes the confirm dialog. Only success clears the form, leaves approved-editing mode
 * and refreshes info. A blocked result stores its message in blockedMessage instead of showing a
 * toast.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.RealNameApi
import com.telravo.app.api.RealNameRevokeOutcome
import com.telravo.app.api.model.RealNameInfo
import com.telravo.app.core.ui.AppToast

/** 撤销 / 注销实名认证 */
private suspend fun revokeRealName(
    clearForm: () -> Unit,
    isRevoking: MutableState<Boolean>,
    showRevokeConfirm: MutableState<Boolean>,
    editingApproved: MutableState<Boolean>,
    info: MutableState<RealNameInfo>,
    blockedMessage: MutableState<String?>
) {
    isRevoking.value = true
    try {
        when (val outcome = RealNameApi.revoke("self")) {
            is RealNameRevokeOutcome.Success -> {
                showRevokeConfirm.value = false
                clearForm()
                editingApproved.value = false
                AppToast.show("实名认证已注销")
                reloadInfo(info)
            }
            is RealNameRevokeOutcome.Blocked -> {
                showRevokeConfirm.value = false
                blockedMessage.value = outcome.message
            }
            is RealNameRevokeOutcome.Failed -> { showRevokeConfirm.value = false; AppToast.show(outcome.message) }
        }
    } finally {
        // This runs even when the call throws, so the revoking flag never stays stuck on.
        isRevoking.value = false
    }
}
