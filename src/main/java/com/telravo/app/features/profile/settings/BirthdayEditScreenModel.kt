/*
 * Holds the user shown on the birthday screen, seeded from the cached local user, plus a saving
 * flag. saveBirthday sends the new birthday, refetches the profile to refresh that user, posts a
 * profile-updated event and shows a toast. The saving flag blocks overlapping saves and is reset
 * in the finally block whether the save succeeds or fails.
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

/** 保存生日，同时维护页面展示用的用户信息 */
class BirthdayEditScreenModel : ScreenModel {

    private val _user = MutableStateFlow(MineApi.getCachedLocalUser())
    val user: StateFlow<LocalUser?> = _user.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    fun saveBirthday(birthday: String) {
        if (_saving.value) return
        _saving.value = true
        screenModelScope.launch {
            try {
                MineApi.editBirthday(birthday)
                // A failed refetch keeps the old user and still lets the event and toast go out.
                runCatching { MineApi.getInfo() }.onSuccess { _user.value = it }
                AppEventBus.post(AppEvent.ProfileUpdated)
                AppToast.show("生日修改成功")
            } catch (e: Exception) {
                // 保存失败时静默忽略，仅恢复保存状态
            } finally {
                _saving.value = false
            }
        }
    }
}
