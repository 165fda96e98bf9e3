/*
 * Holds the signature-edit screen's state: the user starts from the cached local user, and
 * saveSignature sends the new intro, refreshes the user, posts a profile-updated event and shows a
 * toast, in that order. The saving flag is shared by the guard and the finally block.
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

class SignatureEditScreenModel : ScreenModel {
    private val _user = MutableStateFlow(MineApi.getCachedLocalUser())
    val user: StateFlow<LocalUser?> = _user.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    fun saveSignature(intro: String) {
        // Calls made while a save is in flight return at once, so repeated taps send a single
        // request.
        if (_saving.value) return
        _saving.value = true
        screenModelScope.launch {
            try {
                MineApi.editIntro(intro)
                // A failed refresh does not undo the save; the previous user value simply stays in
                // place.
                runCatching { MineApi.getInfo() }.onSuccess { _user.value = it }
                AppEventBus.post(AppEvent.ProfileUpdated)
                AppToast.show("签名修改成功")
            } catch (e: Exception) {
                // Failures are swallowed; the saving flag is still reset below.
            } finally {
                _saving.value = false
            }
        }
    }
}
