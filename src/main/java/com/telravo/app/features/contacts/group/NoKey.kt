package com.telravo.app.features.contacts.group

/** LazyColumn 群列表项的默认 contentType：始终返回 null。 */
private val NoKey: (Any?) -> Any? = { null }
