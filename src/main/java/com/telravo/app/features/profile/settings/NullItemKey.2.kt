package com.telravo.app.features.profile.settings

/** 充值记录 LazyColumn items DSL 的默认 contentType lambda（始终返回 null） */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(p1: Any?): Any? = null
}
