/*
 * Holds the width fractions for one row of the follow list skeleton.
 */
package com.telravo.app.features.follow

internal data class SkeletonRow(
    val nameFraction: Float,
    val introFraction: Float,
)
