/*
 * Groups the three string codes naming a real-name revocation's source.
 */
package com.telravo.app.api.model

/**
 * 实名撤销来源常量。
 */
object RealNameRevokeSource {
    const val SELF = "self"
    const val CHANGE = "change"
    const val ADMIN = "admin"
}
