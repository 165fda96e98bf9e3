/*
 * Holds one immutable row value: a self flag plus a fractional width.
 */
package com.telravo.app.features.chat.widgets

internal data class SkeletonRow(val isSelf: Boolean, val widthFraction: Float)
