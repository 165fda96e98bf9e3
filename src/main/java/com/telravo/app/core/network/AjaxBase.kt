package com.telravo.app.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 接口统一信封 `{code, msg, data}`，code == 200 为成功。 */
@Serializable
data class AjaxBase(
    val code: Int = 0,
    val msg: String = "",
    val data: JsonElement? = null
)
