/*
 * Sets shouldExit to true 2200 ms after construction, on a main-thread scope. Observers collect
 * the flow to leave the splash. Disposal cancels the scope, so the flag never flips after
 * disposal.
 */
package com.telravo.app.features.splash

import cafe.adriel.voyager.core.model.ScreenModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SplashScreenModel : ScreenModel {
    private val scope = MainScope()
    private val _shouldExit = MutableStateFlow(false)
    val shouldExit: StateFlow<Boolean> = _shouldExit.asStateFlow()

    init {
        scope.launch {
            delay(2200L)
            _shouldExit.value = true
        }
    }

    override fun onDispose() {
        scope.cancel()
        super.onDispose()
    }
}
