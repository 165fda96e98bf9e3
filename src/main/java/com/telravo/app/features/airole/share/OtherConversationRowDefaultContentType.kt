package com.telravo.app.features.airole.share

/** Default content type for items(): none. */
public object OtherConversationRowDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
