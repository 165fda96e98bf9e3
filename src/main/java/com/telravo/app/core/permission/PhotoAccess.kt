package com.telravo.app.core.permission

/**
 * Level of photo/media access granted.
 */
enum class PhotoAccess {
    FULL,
    /**
     * Some but not all media is accessible, between FULL and NONE.
     */
    PARTIAL,
    NONE
}
