package com.telravo.app.core.nsfw

/**
 * Content types that can be submitted for an NSFW check.
 */
enum class NsfwContentType(val code: Int) {
    /**
     * Codes are explicit, so reordering entries leaves them unchanged.
     */
    TEXT(1), IMAGE(2), VIDEO(3);
}
