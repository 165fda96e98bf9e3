/*
 * Holds the settings page state as StateFlows for the UI to observe. The sound, notification and
 * personalization switches are read from SettingsManager under account-scoped keys when the model
 * is created. Each toggle updates its flow and then writes the same key. The security-login switch
 * is read and written through AuthApi inside screenModelScope. The companion builds the scoped
 * keys and can erase both the scoped and unscoped copies.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AuthApi
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.DeviceInfo
import com.telravo.app.features.mineservice.MineServicesManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Settings 页面逻辑：管理音效/通知/个性化开关与安全登录状态。 */
class SettingsScreenModel : ScreenModel {

    /**
     * true is passed as the fallback, so a switch with no stored value starts on.
     */
    private val _soundEnabled = MutableStateFlow(SettingsManager.get(keySound(), true))
    val soundEnabled = _soundEnabled.asStateFlow()

    private val _notifyEnabled = MutableStateFlow(SettingsManager.get(keyNotify(), true))
    val notifyEnabled = _notifyEnabled.asStateFlow()

    // 个性化设置（写入本地设置，按账号区分）
    private val _personalizedEnabled = MutableStateFlow(SettingsManager.get(keyPersonalized(), true))
    val personalizedEnabled = _personalizedEnabled.asStateFlow()

    // 安全登录（由服务端接口读写）
    private val _securityLoginEnabled = MutableStateFlow(false)
    /**
     * Starts false and changes only through loadSecurityLogin or toggleSecurityLogin.
     */
    val securityLoginEnabled = _securityLoginEnabled.asStateFlow()

    fun toggleSoundEnabled(enabled: Boolean) {
        _soundEnabled.value = enabled
        SettingsManager.put(keySound(), enabled)
    }

    fun toggleNotifyEnabled(enabled: Boolean) {
        _notifyEnabled.value = enabled
        SettingsManager.put(keyNotify(), enabled)
    }

    fun togglePersonalizedEnabled(enabled: Boolean) {
        _personalizedEnabled.value = enabled
        SettingsManager.put(keyPersonalized(), enabled)
    }

    /** 加载安全登录状态：从远端接口读取，失败时保持当前值。 */
    fun loadSecurityLogin() {
        screenModelScope.launch {
            // Any failure is swallowed here, leaving the current value unchanged.
            runCatching { AuthApi.getSecurityLogin() }
                .onSuccess { _securityLoginEnabled.value = it.enabled }
        }
    }

    /** 更新安全登录状态：远端成功即可确认，失败时回滚本地。 */
    fun toggleSecurityLogin(enabled: Boolean) {
        // Set before the request is made; if the request fails the flow is set to the opposite
        // value, so a failed toggle to true ends at false.
        _securityLoginEnabled.value = enabled
        screenModelScope.launch {
            runCatching { AuthApi.setSecurityLogin(enabled, DeviceInfo.deviceId) }
                .onFailure { _securityLoginEnabled.value = !enabled }
        }
    }

    fun loadWalletAvailability() {
        screenModelScope.launch { MineServicesManager.refresh() }
    }

    companion object {
        private const val BASE_KEY_SOUND = "setting_sound_enabled"
        private const val BASE_KEY_NOTIFY = "setting_notify_enabled"
        private const val BASE_KEY_PERSONALIZED = "setting_personalized_enabled"

        /**
         * Recomputed on every call, so the key follows whichever account AccountManager reports at
         * that moment.
         */
        private fun keySound(): String = AccountManager.scopedKey(BASE_KEY_SOUND)
        private fun keyNotify(): String = AccountManager.scopedKey(BASE_KEY_NOTIFY)
        private fun keyPersonalized(): String = AccountManager.scopedKey(BASE_KEY_PERSONALIZED)

        fun soundSettingKey(): String = keySound()

        fun clearCachedSettings() {
            // 同时清除当前用户的 scoped key 和未区分账号的全局 key。
            runCatching { SettingsManager.remove(keySound()) }
            runCatching { SettingsManager.remove(keyNotify()) }
            runCatching { SettingsManager.remove(keyPersonalized()) }
            // Each removal has its own runCatching, so one failure does not skip the rest.
            runCatching { SettingsManager.remove(BASE_KEY_SOUND) }
            runCatching { SettingsManager.remove(BASE_KEY_NOTIFY) }
            runCatching { SettingsManager.remove(BASE_KEY_PERSONALIZED) }
        }
    }
}
