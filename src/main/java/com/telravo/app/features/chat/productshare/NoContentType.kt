package com.telravo.app.features.chat.productshare

/**
 * Default content type for share target rows: none.
 */
internal val NoContentType: (ShareTarget) -> Any? = { null }
