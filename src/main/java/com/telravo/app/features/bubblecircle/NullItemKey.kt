package com.telravo.app.features.bubblecircle

/** items 默认的空 contentType。 */
val NullItemKey: (Any?) -> Any? = { null }
