/*
 * Delegates the real-name auth state refresh to RealNameApi and returns nothing.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.api.RealNameApi

/**
 * 刷新实名认证状态。
 */
internal suspend fun refreshRealNameAuthState() {
    RealNameApi.refreshAuthState()
}
