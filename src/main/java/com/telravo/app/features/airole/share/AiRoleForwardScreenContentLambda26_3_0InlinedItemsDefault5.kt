package com.telravo.app.features.airole.share

/** Default content type for items(): none. */
public object `AiRoleForwardScreen$Content$lambda$26$3$0$$inlined$items$default$5` : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
