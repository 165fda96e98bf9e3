/*
 * Lets account-only actions check login synchronously. When the user is a guest, it hands the
 * prompt off through the app event bus to GuestGateHost, which shows a confirm dialog. The gate
 * itself never shows UI, and the prompt appears only while a GuestGateHost is composed and
 * collecting.
 */
package com.telravo.app.core.ui.guest

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.login.LoginScreen

/**
 * Guest-mode gate. Call [requireLogin] inside every action that needs an account;
 * it returns whether the caller may proceed. When guest, it posts a
 * [AppEvent.LoginRequired] asking the [GuestGateHost] to show the IosConfirmDialog.
 */
object GuestGate {

    val isGuest: Boolean
        get() = !AccountManager.isLoggedIn()

    /** @return true if logged in (action may proceed); false if guest (login prompt shown). */
    fun requireLogin(action: GuestAction = GuestAction.Generic): Boolean {
        if (AccountManager.isLoggedIn()) return true
        AppEventBus.post(AppEvent.LoginRequired(action.hint))
        return false
    }

    /** Login-required gate with a fully custom hint (dialog copy). */
    fun requireLogin(hint: String): Boolean {
        // Same check as the enum overload. A blank hint here is replaced by the Generic tip in the
        // host.
        if (AccountManager.isLoggedIn()) return true
        AppEventBus.post(AppEvent.LoginRequired(hint))
        return false
    }
}

/**
 * Listens for [AppEvent.LoginRequired] and surfaces the login-required
 * [IosConfirmDialog]. Confirm routes to [LoginScreen]; Cancel just dismisses.
 */
@Composable
fun GuestGateHost() {
    var hint by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so one collector runs for the host's whole lifetime, and it ignores other
    // event types.
    LaunchedEffect(Unit) {
        AppEventBus.events.collect { event ->
            if (event is AppEvent.LoginRequired) {
                // A later request while the dialog is open just replaces its message.
                hint = event.hint.ifBlank { GuestAction.Generic.hint }
            }
        }
    }

    // A null hint means no dialog. Both buttons reset it to null, and Confirm does so before
    // pushing the login screen.
    hint?.let { tip ->
        IosConfirmDialog(
            title = "需要登录",
            message = tip,
            confirmText = "登录 / 注册",
            cancelText = "继续逛逛",
            onConfirm = {
                hint = null
                AppNavigator.push(LoginScreen())
            },
            onCancel = { hint = null },
        )
    }
}
