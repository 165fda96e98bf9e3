package com.telravo.app.core.media

/** 仅 http(s) 远程地址走缓存；其它地址走直连。 */
internal fun String.isHttpUrl(): Boolean =
    startsWith("http://", true) || startsWith("https://", true)
