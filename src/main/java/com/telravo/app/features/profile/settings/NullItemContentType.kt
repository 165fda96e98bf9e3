package com.telravo.app.features.profile.settings

/** 提现记录 LazyColumn items DSL 的默认 contentType lambda（始终返回 null） */
internal object NullItemContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
