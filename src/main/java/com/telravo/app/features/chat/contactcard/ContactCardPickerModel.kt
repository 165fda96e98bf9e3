/*
 * Holds the friend list for the contact-card picker, a loading flag and a search string, each
 * exposed as a read-only StateFlow. On creation it loads at once if OpenIMService is booted and
 * reports login status 3. Otherwise it polls that condition every 200 ms for up to 5000 ms and
 * loads once it holds. Loading fetches friends from FriendApi, drops entries whose black field is
 * "Y", picks a display name and stores the list sorted by sortedWithSection.
 */
package com.telravo.app.features.chat.contactcard

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.FriendApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.features.contacts.ContactItemUI
import com.telravo.app.features.contacts.sortedWithSection
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 联系人名片选择模型。
 */
internal class ContactCardPickerModel : ScreenModel {
    private val _friends = MutableStateFlow<List<ContactItemUI>>(emptyList())
    val friends: StateFlow<List<ContactItemUI>> = _friends.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    /**
     * Only stores the text; filtering happens in the screen, so a query change never triggers a
     * refetch.
     */
    fun updateQuery(q: String) { _searchQuery.value = q }

    init {
        // 登录状态为 3 时直接加载，否则轮询等待后再加载。
        if (OpenIMService.isBooted && OpenIMService.loginStatus() == 3) {
            loadFriends()
        } else {
            fallbackDelayedLoad()
        }
    }

    private fun fallbackDelayedLoad() {
        screenModelScope.launch {
            var elapsed = 0
            // The loop also ends as soon as _friends is non-empty. After 25 checks of 200 ms each,
            // elapsed reaches 5000 and it gives up without loading, leaving the list empty.
            while (elapsed < 5000 && _friends.value.isEmpty()) {
                if (OpenIMService.isBooted && OpenIMService.loginStatus() == 3) {
                    loadFriends()
                    break
                }
                delay(200)
                elapsed += 200
            }
        }
    }

    private fun loadFriends() {
        // The flag is set synchronously before launching, so a call made while a fetch is in
        // flight returns at once instead of starting a second one.
        if (_isLoading.value) return
        _isLoading.value = true
        screenModelScope.launch {
            try {
                // 排除已拉黑的好友
                val contacts = FriendApi.getFriendList()
                    .filter { it.black != "Y" }
                    .map {
                        // Takes the first non-blank of remark, nickname, userNo, userId; for
                        // example, remark "" and nickname "nick" give "nick".
                        val displayName = it.remark.ifBlank {
                            it.nickname.ifBlank { it.userNo.ifBlank { it.userId } }
                        }
                        // The raw remark is passed separately so the screen can show its own
                        // remark line.
                        ContactItemUI(it.userId, displayName, it.portrait, it.remark, "", allowShareCard = it.allowShareCard)
                    }
                _friends.value = contacts.sortedWithSection()
            } catch (e: Exception) {
                // On failure the list keeps its previous value, which is empty on a first load,
                // and the error is printed only when AppConfig.App.debug is true.
                if (AppConfig.App.debug) {
                    println("🟡 [ContactCardPicker] 加载好友失败: ${e.message}")
                }
            } finally {
                // Reset in finally so a failed fetch does not leave the flag stuck, which would
                // make every later loadFriends call return early.
                _isLoading.value = false
            }
        }
    }
}
