package com.telravo.app.core.service

import com.telravo.app.api.AuthApi
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.util.AppLogger

object AuthService {
    /**
     * Stays empty until the first non-empty token is issued.
     */
    private var lastIssuedImToken = ""

    // 赋值在 init 块中完成
    private val imTokenMinIntervalMs: Long

    /**
     * 轻量预检业务 token：服务端返回 401（或抛出 ApiException(401)）视为已失效；
     * 空 token 与其他异常均按未失效处理。
     */
    private suspend fun isBusinessTokenRejected(token: String): Boolean {
        if (token.isEmpty()) return false
        return try {
            val response = ToolsRequest.get(
                "/mine/getInfo",
                requireAuth = false,
                silent = true,
                authToken = token,
            )
            response.code == 401
        } catch (error: ApiException) {
            error.code == 401
        } catch (error: Exception) {
            // Any other failure counts as not rejected, so a transport error never reports the
            // token as invalid.
            AppLogger.warn("AuthService", "token 预检失败（按未失效处理）: ${error.message}")
            false
        }
    }

    /**
     * 拉取 IM Token。
     *
     * @param forceRefresh 是否强制刷新。
     *   - **false（默认）**：本地已缓存 IM Token → 直接返回缓存，**不打后端**。
     *   - **true**：无视缓存、重新向后端签发。
     *
     * 冷却窗口（[imTokenMinIntervalMs]）仅节流 `forceRefresh` 的连续签发：
     * 冷却期内直接复用上一次签发的 Token。
     * 获取失败时返回空字符串。
     */
    private suspend fun ensureImToken(forceRefresh: Boolean = false): String {
        // 默认：本地缓存优先（不打后端）
        if (!forceRefresh) {
            // Only a non-empty cached token short-circuits; an empty cache falls through to a real
            // issue, even without forceRefresh.
            AccountManager.currentImToken.takeIf { it.isNotEmpty() }?.let { return it }
        }

        // 冷却期内：复用上一次签发的 Token
        if (forceRefresh && isImTokenCoolingDown()) {
            AppLogger.debug("AuthService", "IM Token 冷却期内复用 ${imTokenMinIntervalMs / 1000}s 前签发的 Token（避免把上一枚踢死）")
            // The cache is set to the reused token so that later non-forced calls return the same
            // one as this call.
            AccountManager.updateImToken(lastIssuedImToken)
            return lastIssuedImToken
        }

        return try {
            val result = AuthApi.getImToken()
            // An empty result is neither remembered nor cached, so the cooldown and the cache keep
            // the last non-empty token.
            if (result.isNotEmpty()) {
                rememberIssuedImToken(result)
                AccountManager.updateImToken(result)
            }
            result
        } catch (error: Exception) {
            AppLogger.warn("AuthService", "IM Token 获取失败: ${error.message}")
            // 失败时返回空字符串，不降级到本地 Token
            ""
        }
    }
}
