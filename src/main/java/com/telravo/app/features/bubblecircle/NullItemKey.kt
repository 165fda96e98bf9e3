package com.telravo.app.features.bubblecircle

/** items 默认的空 contentType。 Key function that ignores its argument and always returns null. */
val NullItemKey: (Any?) -> Any? = { null }
