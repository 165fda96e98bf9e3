/*
 * Wraps the real-name endpoints: reading the current user's record, revoking it, and creating and
 * polling paid verification orders. Each call goes through ToolsRequest and decodes the response's
 * data element with that response's own jsonParser. Errors are caught and logged only when
 * AppConfig.App.debug is set, so callers get null or a failure outcome rather than an exception. A
 * revoke refreshes user info through MineApi only when it succeeds. queryOrder and awaitPaid take
 * an order number and read its status, with awaitPaid repeating queryOrder until the order is
 * paid.
 */
package com.telravo.app.api

import com.telravo.app.api.model.RealNameInfo
import com.telravo.app.api.model.RealNameOrderStatus
import com.telravo.app.api.model.RealNamePayParams
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ToolsRequest
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonNull

object RealNameApi {

    private const val MY_URL           = "/my/realname"
    private const val REVOKE_URL       = "/realname/revoke"
    private const val ORDERS_URL       = "/realname/orders"

    /**
     * A null result means either that data was JSON null (no record) or that the request or
     * decoding failed, so callers cannot tell the two apart.
     */
    suspend fun getMyRealName(showError: Boolean = false): RealNameInfo? {
        return try {
            val response = ToolsRequest.get(MY_URL, showError = showError, silentAuth = true)
            when (val data = response.dataElement()) {
                is JsonNull -> null
                else        -> response.jsonParser.decodeFromJsonElement(RealNameInfo.serializer(), data)
            }
        } catch (e: ApiException) {
            if (AppConfig.App.debug) println("🟡 [RealNameApi] getMyRealName 业务失败[${e.code}]: ${e.serverMessage}")
            null
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [RealNameApi] getMyRealName 异常: ${e.message}")
            null
        }
    }

    /**
     * Server code 428 maps to Blocked and any other ApiException maps to Failed, each using the
     * server message or a fallback when it is blank. Any other exception becomes Failed with a
     * fixed network message.
     */
    suspend fun revoke(mode: String = "self", showError: Boolean = false): RealNameRevokeOutcome {
        val outcome: RealNameRevokeOutcome = try {
            ToolsRequest.post(
                REVOKE_URL,
                mapOf("mode" to mode),
                showError,
            )
            RealNameRevokeOutcome.Success
        } catch (e: ApiException) {
            if (e.code == CODE_PRECONDITION_REQUIRED) {
                RealNameRevokeOutcome.Blocked(
                    e.serverMessage.ifBlank { "注销实名前请先处理未完成的事项" }
                )
            } else {
                RealNameRevokeOutcome.Failed(
                    e.serverMessage.ifBlank { "注销失败，请稍后重试" }
                )
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [RealNameApi] revoke 异常: ${e.message}")
            RealNameRevokeOutcome.Failed("网络异常，请稍后重试")
        }

        // The refresh runs after the try block, so a failing refresh cannot turn a successful
        // revoke into Failed.
        if (outcome is RealNameRevokeOutcome.Success) {
            refreshAuthState()
        }
        return outcome
    }

    /** 注销实名（本人）；失败时 Result 带服务端提示 */
    suspend fun cancel(): Result<Unit> = when (val outcome = revoke("self")) {
        // Blocked and Failed both become the same IllegalStateException carrying the message.
        // Callers that must tell them apart should call revoke directly.
        RealNameRevokeOutcome.Success -> Result.success(Unit)
        is RealNameRevokeOutcome.Blocked -> Result.failure(IllegalStateException(outcome.message))
        is RealNameRevokeOutcome.Failed -> Result.failure(IllegalStateException(outcome.message))
    }

    /**
     * 注销成功后刷新用户信息。
     * 失败只记录日志，不影响注销结果。
     */
    suspend fun refreshAuthState() {
        // Only exceptions are swallowed here. Whatever getInfo returns is ignored.
        try {
            MineApi.getInfo()
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [RealNameApi] 刷新用户信息失败: ${e.message}")
        }
    }

    // ── 实名认证收费 ──────────────────────────────────────────────

    /**
     * 为当前登录用户创建实名认证收费订单，拿支付参数。
     *
     * @param payMethod 支付方式
     */
    suspend fun createPayParams(payMethod: String): RealNamePayParams? {
        return try {
            // showError is fixed to false, so errors are only logged in debug builds.
            val response = ToolsRequest.post(
                ORDERS_URL,
                mapOf("pay_method" to payMethod),
                false,
            )
            when (val data = response.dataElement()) {
                is JsonNull -> null
                else        -> response.jsonParser.decodeFromJsonElement(RealNamePayParams.serializer(), data)
            }
        } catch (e: ApiException) {
            if (AppConfig.App.debug) println("🟡 [RealNameApi] createPayParams 业务失败[${e.code}]: ${e.serverMessage}")
            null
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [RealNameApi] createPayParams 异常: ${e.message}")
            null
        }
    }

    /**
     * 查询实名认证收费订单状态。
     */
    suspend fun queryOrder(orderNo: String): RealNameOrderStatus? {
        // A blank number would produce a request path ending in "/realname/orders/", so the
        // request is skipped.
        if (orderNo.isBlank()) return null
        return try {
            val response = ToolsRequest.get(
                "$ORDERS_URL/$orderNo",
                showError = false,
                silentAuth    = true,
            )
            when (val data = response.dataElement()) {
                is JsonNull -> null
                else        -> response.jsonParser.decodeFromJsonElement(RealNameOrderStatus.serializer(), data)
            }
        } catch (e: ApiException) {
            if (AppConfig.App.debug) println("🟡 [RealNameApi] queryOrder 业务失败[${e.code}]: ${e.serverMessage}")
            null
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [RealNameApi] queryOrder 异常: ${e.message}")
            null
        }
    }

    /**
     * 轮询订单直到已支付或超过尝试次数，返回最后一次查到的状态。
     */
    suspend fun awaitPaid(orderNo: String, attempts: Int = 6, intervalMillis: Long = 1200L): RealNameOrderStatus? {
        var last: RealNameOrderStatus? = null
        // A non-positive attempts value still runs one query. For example, attempts = 0 gives a
        // single pass with no delay.
        repeat(attempts.coerceAtLeast(1)) { i ->
            val order = queryOrder(orderNo)
            // A failed query (null) does not erase the last good status, so a later network error
            // still returns the previous unpaid state.
            if (order != null) last = order
            if (order?.paid == true) return order
            // No delay follows the final pass. With the defaults of 6 attempts and 1200 ms, that
            // is at most 6 queries and 5 waits, or 6000 ms of sleeping.
            if (i < attempts - 1) delay(intervalMillis)
        }
        // Reached only when no query reported paid. The result is null if every query failed.
        return last
    }

    /** 后端返回此码表示注销实名前需先处理未完成的事项 */
    private const val CODE_PRECONDITION_REQUIRED = 428
}
