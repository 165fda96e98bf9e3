/*
 * Holds the privacy toggles for the current user's settings screen as boolean state flows, each
 * seeded from the cached local user. Each setX method flips its flag at once, remembers the old
 * value, and passes an edit call to save. save runs the call in a coroutine. On success it
 * refreshes the user, posts ProfileUpdated and shows a toast. If the call fails, it restores the
 * old flag.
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

class PrivacySettingsScreenModel : ScreenModel {
    /**
     * Starts from the cached user, which may be null; it is replaced only when a later save's
     * refresh succeeds.
     */
    private val _user = MutableStateFlow(MineApi.cachedLocalUser)
    val user: StateFlow<LocalUser?> = _user.asStateFlow()

    /**
     * Only the exact string "1" gives true; "0", any other value or a null user gives false.
     */
    private val _noSearch = MutableStateFlow(_user.value?.privacyNo == "1")
    val noSearch: StateFlow<Boolean> = _noSearch.asStateFlow()

    private val _phoneSearch = MutableStateFlow(_user.value?.privacyPhone == "1")
    val phoneSearch: StateFlow<Boolean> = _phoneSearch.asStateFlow()

    private val _scanAdd = MutableStateFlow(_user.value?.privacyScan == "1")
    val scanAdd: StateFlow<Boolean> = _scanAdd.asStateFlow()

    private val _cardView = MutableStateFlow(_user.value?.privacyCard == "1")
    val cardView: StateFlow<Boolean> = _cardView.asStateFlow()

    private val _groupAdd = MutableStateFlow(_user.value?.privacyGroup == "1")
    val groupAdd: StateFlow<Boolean> = _groupAdd.asStateFlow()

    // 关注/粉丝列表始终保持 boolean 形态；StateFlow 默认值在 user 为 null 时取 false
    private val _followListHidden = MutableStateFlow(_user.value?.followListHidden == true)
    val followListHidden: StateFlow<Boolean> = _followListHidden.asStateFlow()

    private val _fansListHidden = MutableStateFlow(_user.value?.fansListHidden == true)
    val fansListHidden: StateFlow<Boolean> = _fansListHidden.asStateFlow()

    private val _needVerify = MutableStateFlow(_user.value?.privacyFriendVerify == "1")
    val needVerify: StateFlow<Boolean> = _needVerify.asStateFlow()

    /**
     * Every setter follows this order: read prev first, then apply the new value so the UI updates
     * before the network call. For example, setPrivacyNo("0") shows false at once and sends "0";
     * if that call throws, the flag goes back to prev.
     */
    fun setPrivacyNo(value: String) {
        val prev = _noSearch.value
        _noSearch.value = value == "1"
        save(revert = { _noSearch.value = prev }) { MineApi.editPrivacyNo(value) }
    }

    fun setPrivacyPhone(value: String) {
        val prev = _phoneSearch.value
        _phoneSearch.value = value == "1"
        save(revert = { _phoneSearch.value = prev }) { MineApi.editPrivacyPhone(value) }
    }

    fun setPrivacyScan(value: String) {
        val prev = _scanAdd.value
        _scanAdd.value = value == "1"
        save(revert = { _scanAdd.value = prev }) { MineApi.editPrivacyScan(value) }
    }

    fun setPrivacyCard(value: String) {
        val prev = _cardView.value
        _cardView.value = value == "1"
        save(revert = { _cardView.value = prev }) { MineApi.editPrivacyCard(value) }
    }

    fun setPrivacyGroup(value: String) {
        val prev = _groupAdd.value
        _groupAdd.value = value == "1"
        save(revert = { _groupAdd.value = prev }) { MineApi.editPrivacyGroup(value) }
    }

    fun setPrivacyFollowList(value: String) {
        val prev = _followListHidden.value
        _followListHidden.value = value == "1"
        save(revert = { _followListHidden.value = prev }) { MineApi.editPrivacyFollowList(value) }
    }

    fun setPrivacyFansList(value: String) {
        val prev = _fansListHidden.value
        _fansListHidden.value = value == "1"
        save(revert = { _fansListHidden.value = prev }) { MineApi.editPrivacyFansList(value) }
    }

    fun setPrivacyFriendVerify(value: String) {
        val prev = _needVerify.value
        _needVerify.value = value == "1"
        save(revert = { _needVerify.value = prev }) { MineApi.editPrivacyFriendVerify(value) }
    }

    private fun save(
        revert: () -> Unit = {},
        block: suspend () -> Unit,
    ) {
        // Tied to screenModelScope, so pending saves stop when the screen model is disposed.
        screenModelScope.launch {
            try {
                block()
                // A failed refresh is swallowed, so it neither reverts the toggle nor skips the
                // event and toast. The toggle flows are not re-read from the refreshed user.
                runCatching { MineApi.getInfo() }.onSuccess { _user.value = it }
                AppEventBus.post(AppEvent.ProfileUpdated)
                AppToast.show("隐私设置已更新")
            } catch (e: Exception) {
                // Runs if the edit call, the event post or the toast throws.
                revert()
            }
        }
    }
}
