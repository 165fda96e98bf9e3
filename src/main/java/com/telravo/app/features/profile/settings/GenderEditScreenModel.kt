/*
 * Keeps the cached user and a saving flag for a gender editor, and maps free-form gender values
 * onto "male", "female" or "secret". saveGender turns the choice into a numeric code and sends it
 * from the screen model scope. It then refreshes the user, posts a profile event and shows a
 * toast.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MineApi
import com.telravo.app.api.model.LocalUser
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * GenderEditScreen state holder.
 */
class GenderEditScreenModel : ScreenModel {

    private val _user = MutableStateFlow(MineApi.cachedLocalUser)
    val user: StateFlow<LocalUser?> = _user.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    /**
     * Null or blank input yields "secret"; for example, "M" lowercases to "m" and maps to "male",
     * while "3" falls through to "secret".
     */
    fun parseGenderValue(raw: String?): String {
        if (raw.isNullOrBlank()) return "secret"
        val lower = raw.lowercase()
        return when (lower) {
            "male", "m", "1", "\u7537" -> "male"
            "female", "f", "2", "\u5973" -> "female"
            else -> "secret"
        }
    }

    fun saveGender(gender: String) {
        // The flag is set synchronously, so a second call made while a request is in flight is
        // dropped.
        if (_saving.value) return
        _saving.value = true
        val code = when (gender) {
            "male" -> "1"
            "female" -> "2"
            else -> "0"
        }
        screenModelScope.launch {
            try {
                MineApi.editGender(code)
                // A failed refresh keeps the old user, but the event and toast still follow.
                runCatching { MineApi.getInfo() }.onSuccess { _user.value = it }
                AppEventBus.post(AppEvent.ProfileUpdated)
                AppToast.show("\u6027\u522b\u4fee\u6539\u6210\u529f")
            } catch (e: Exception) {
                // Failures are ignored; the saving flag is reset below
            } finally {
                _saving.value = false
            }
        }
    }
}
