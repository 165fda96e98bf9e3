package com.telravo.app.features.profile.favorites

/**
 * Type string for group-buy favorites. Every comparison that uses this constant follows any change
 * to it.
 */
internal const val GROUP_BUY_TYPE = "groupbuy"
