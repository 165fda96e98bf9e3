/*
 * Loads the login-device list at construction and again on each load call, and exposes loading,
 * devices and error as flows. Each load clears the error first and ends with loading set to false,
 * whether the request succeeds or fails.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.MineApi
import com.telravo.app.api.model.LoginDeviceItem
import com.telravo.app.core.config.AppConfig

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 登录设备列表 ScreenModel
 */
class LoginDevicesScreenModel : ScreenModel {
    /**
     * This starts as true so the first frame shows loading before the request in init finishes.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _devices = MutableStateFlow<List<LoginDeviceItem>>(emptyList())
    val devices: StateFlow<List<LoginDeviceItem>> = _devices.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    init {
        load()
    }

    fun load() {
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            runCatching { MineApi.getLoginDevices() }
                .onSuccess { _devices.value = it.list }
                .onFailure {
                    // 仅调试模式输出日志
                    if (AppConfig.App.debug) {
                        println("🟡 [LoginDevices] " + "load failed: ${it.message}")
                    }
                    // On failure the previously loaded devices stay in place and only the error
                    // text changes.
                    _error.value = "加载失败，请稍后重试"
                }
            _loading.value = false
        }
    }
}
