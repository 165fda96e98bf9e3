package com.telravo.app.core.network

/**
 * 接口错误：HTTP 非 2xx，或业务 code != 200。
 *
 * @param code 业务码（解析不到时为 HTTP 状态码）
 * @param serverMessage 服务端返回的 msg，缺失时为空串
 */
class ApiException(
    val code: Int,
    val serverMessage: String = ""
) : Exception(serverMessage)
