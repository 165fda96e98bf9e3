/*
 * Runs the account switching page. It copies the stored account list and the active account id
 * into state flows, and turns taps into switch, delete or add-account actions. Each switch or
 * delete sets a busy flag before its coroutine starts and clears it when the coroutine ends, so
 * any taps in between are ignored. A successful switch, or deleting the active account, replaces
 * the whole back stack. Error results and deletions of other accounts re-read the stored data
 * through refresh.
 */
package com.telravo.app.features.profile.account

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.home.HomeScreen
import com.telravo.app.features.login.LoginScreen

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 账号切换页 ScreenModel
 *
 * 管理多账号管理页的状态和业务逻辑。
 */
class AccountSwitchScreenModel : ScreenModel {
    private val _accounts = MutableStateFlow<List<AccountManager.AccountInfo>>(emptyList())
    val accounts: StateFlow<List<AccountManager.AccountInfo>> = _accounts.asStateFlow()

    private val _currentAccountId = MutableStateFlow<String?>(null)
    val currentAccountId: StateFlow<String?> = _currentAccountId.asStateFlow()

    /**
     * True while a switch or delete coroutine runs. Both entry points return at once while it is
     * set.
     */
    private val _switching = MutableStateFlow(false)
    val switching: StateFlow<Boolean> = _switching.asStateFlow()

    init {
        // Loads the data once at construction. Later changes appear only when refresh runs again.
        refresh()
    }

    override fun onDispose() {
        super.onDispose()
    }

    fun refresh() {
        // Reads AccountManager synchronously and overwrites both flows outright, with no merging
        // into earlier values.
        _accounts.value = AccountManager.getAllAccounts()
        _currentAccountId.value = AccountManager.getCurrentAccountId()
    }

    fun onClickAccount(accountId: String) {
        if (_switching.value) return
        val currentId = _currentAccountId.value

        // Tapping the already active account only closes the page and never calls the auth
        // service.
        if (accountId == currentId) {
            AppNavigator.pop()
            return
        }

        // Set before launching, so a second tap that comes before the coroutine starts is already
        // rejected.
        _switching.value = true
        screenModelScope.launch {
            when (val result = AuthService.switchAccount(accountId)) {
                is AuthService.LoginResult.Success -> {
                    AppToast.show("账号已切换")
                    AppNavigator.replaceAllSafe(HomeScreen())
                }

                is AuthService.LoginResult.Error -> {
                    // With needRelogin, the account is removed and login opens. Otherwise only the
                    // message is shown.
                    if (result.needRelogin) {
                        handleNeedRelogin(accountId, result.message)
                    } else {
                        AppToast.show(result.message)
                    }
                    // Re-read after any Error, because handleNeedRelogin may have removed the
                    // account from storage.
                    refresh()
                }

                is AuthService.LoginResult.Banned -> {
                    AppToast.show("该账号已被封禁，请联系客服")
                }

                is AuthService.LoginResult.NeedDeviceAuth,
                is AuthService.LoginResult.NeedBindPhone,
                is AuthService.LoginResult.NeedConfirmBind -> Unit
            }

            // Reached after every result branch, including the ones that do nothing.
            _switching.value = false
        }
    }

    // 需要重新登录时移除该账号，并带上手机号跳转登录页。
    private fun handleNeedRelogin(accountId: String, message: String) {
        // The phone and active-account status are read before removeAccount runs, so they describe
        // the stored entry. An unknown id gives an empty phone.
        val phone = AccountManager.getAccount(accountId)?.phone.orEmpty()
        val isCurrentAccount = AccountManager.getCurrentAccountId() == accountId

        AccountManager.removeAccount(accountId)
        AppToast.show(message)

        // For the active account, the back stack is replaced by a normal login. For any other
        // account, login is pushed in add-account mode above this page.
        if (isCurrentAccount) {
            AppNavigator.replaceAllSafe(
                LoginScreen(initialAccount = phone)
            )
        } else {
            AppNavigator.push(
                LoginScreen(
                    mode = AuthService.LoginMode.AddAccount,
                    initialAccount = phone
                )
            )
        }
    }

    fun onDeleteAccount(accountId: String) {
        if (_switching.value) return
        val currentId = _currentAccountId.value
        // Compared with the cached flow value, not re-read from AccountManager.
        val isCurrentAccount = accountId == currentId

        _switching.value = true
        screenModelScope.launch {
            if (isCurrentAccount) {
                // 删除当前账号：退出登录后回到登录页
                AuthService.logout()
                AppNavigator.replaceAllSafe(LoginScreen())
                // Cleared here because the early return skips the refresh and the reset below.
                _switching.value = false
                return@launch
            } else {
                // 删除非当前账号：只删除 AccountManager 中的存储数据
                AccountManager.removeAccount(accountId)
                AppToast.show("已删除账号")
            }

            refresh()
            _switching.value = false
        }
    }

    fun onClickAddAccount() {
        AppNavigator.push(LoginScreen(mode = AuthService.LoginMode.AddAccount))
    }
}
