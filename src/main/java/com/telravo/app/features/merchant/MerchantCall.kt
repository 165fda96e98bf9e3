package com.telravo.app.features.merchant

import com.telravo.app.api.MerchantSessionExpiredException
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import java.util.concurrent.CancellationException

/**
 * 商家接口调用的通用异常兜底：执行 [block]，成功时返回其结果。
 *
 * 失败分流：[MerchantSessionExpiredException] 回调 [onExpired]（商家回验证页）；
 * [ApiException] 把 [ApiException.serverMessage] 交给 [onError]；其余异常给 [onError]
 * 通用网络异常文案。任何失败都返回 `null`。
 *
 * @param what 失败日志标签
 * @param onError token 失效之外的失败文案回调
 * @param onExpired token 失效回调（商家回验证页）
 * @param block 实际执行的挂起调用
 * @return 成功时业务结果；失败已回调并返回 `null`
 */
suspend fun <T> merchantCall(
  what: String,
  onError: (String) -> Unit,
  onExpired: () -> Unit,
  block: suspend () -> T?,
): T? = try {
  // A block that returns null also yields null, so callers cannot tell that apart from a handled
  // failure.
  block()
} catch (e: CancellationException) {
  // 协程取消须原样上抛，截留会破坏结构化并发
  throw e
} catch (e: MerchantSessionExpiredException) {
  // Checked before the generic branches, so an expired token goes only to onExpired and never to
  // onError.
  debugLog("$what：商家 token 失效，回验证页")
  onExpired()
  null
} catch (e: ApiException) {
  debugLog("$what：业务码 ${e.code} ${e.serverMessage}")
  onError(e.serverMessage)
  null
} catch (e: Exception) {
  debugLog("$what：${e.message}")
  onError("网络异常，请稍后重试")
  null
}

private const val TAG = "MerchantCall"

/** 仅调试构建输出日志 */
private fun debugLog(msg: String) {
  if (AppConfig.App.debug) println("🟡 [$TAG] $msg")
}
