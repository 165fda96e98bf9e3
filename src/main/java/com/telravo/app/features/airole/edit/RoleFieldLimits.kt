/*
 * Maximum lengths, in chars, that every take call in the screen model cuts fields to.
 */
package com.telravo.app.features.airole.edit

/** 字段长度上限 */
object RoleFieldLimits {
    const val NAME = 50
    const val PERSONA = 1000
    const val WORLDVIEW = 1000
    const val OPENING_LINE = 255
}
