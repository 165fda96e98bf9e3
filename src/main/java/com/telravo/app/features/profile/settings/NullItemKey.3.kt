package com.telravo.app.features.profile.settings

/** items 默认使用的函数，始终返回 null */
internal object NullItemKey : Function1<Any, Nothing?> {
    /**
     * A null key leaves the list to key items by position.
     */
    override fun invoke(item: Any): Nothing? = null
}
