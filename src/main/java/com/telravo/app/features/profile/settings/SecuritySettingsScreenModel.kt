/*
 * Holds the signed-in user for the security settings screen and formats its phone and email for
 * display. The state starts from the cached user and is then replaced by a network fetch. After
 * that it is refreshed from the cache on each ProfileUpdated event. displayPhone and
 * needsPhoneBinding read the current value, and all coroutines here run in screenModelScope.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.MineApi
import com.telravo.app.api.model.LocalUser
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.service.AuthService
import com.telravo.app.features.login.LoginScreen

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SecuritySettingsScreenModel : ScreenModel {

    /**
     * The initial value is null when no user is cached, and it can stay null if the fetch also
     * fails.
     */
    private val _user = MutableStateFlow(MineApi.getCachedLocalUser())
    val user: StateFlow<LocalUser?> = _user.asStateFlow()

    init {
        screenModelScope.launch {
            try {
                _user.value = MineApi.getInfo()
            } catch (e: Throwable) {
                // A failed fetch leaves the cached value in place, and the error is printed only
                // in debug builds.
                if (AppConfig.App.debug) println("\ud83d\udfe1 [SecuritySettings] " + "getInfo failed: ${e.message}")
            }
        }
        // Refresh from the cache whenever the profile changes elsewhere
        screenModelScope.launch {
            AppEventBus.events.collect { event ->
                if (event is AppEvent.ProfileUpdated) {
                    // A null cache leaves the current value unchanged.
                    MineApi.getCachedLocalUser()?.let { _user.value = it }
                }
            }
        }
    }

    // Masks the number as first 3 digits + **** + last 4 digits
    fun displayPhone(raw: String?): String {
        val u = _user.value
        // Only an explicit phoneBound false overrides raw; a null user falls through to formatting
        // raw.
        if (u != null && !u.phoneBound) return "未绑定"
        if (raw.isNullOrBlank()) return "未绑定"
        val digits = raw.replace(Regex("\\D"), "")
        // Fewer than 7 digits returns raw unmasked. For example, "138-0013-8000" strips to
        // 13800138000 and shows as 138****8000.
        if (digits.length < 7) return raw
        val prefix = digits.substring(0, 3)
        val suffix = digits.substring(digits.length - 4)
        return "$prefix****$suffix"
    }

    // Keeps at most two characters of the local part and the whole domain
    fun displayEmail(raw: String?): String {
        if (raw.isNullOrBlank()) return "未绑定"
        val at = raw.indexOf('@')
        // When there is no '@', or '@' is the first character, raw is returned unmasked.
        if (at <= 0) return raw
        val local = raw.substring(0, at)
        val masked = if (local.length <= 2) local.take(1) + "***" else local.take(2) + "***"
        return masked + raw.substring(at)
    }

    /**
     * A null user yields false, so an unknown user is not reported as needing binding.
     */
    fun needsPhoneBinding(): Boolean = _user.value?.phoneBound == false

    fun logout() {
        screenModelScope.launch {
            // Navigation to login runs only after logout returns, and an exception in logout skips
            // it.
            AuthService.logout()
            AppNavigator.replaceAllSafe(LoginScreen())
        }
    }
}
