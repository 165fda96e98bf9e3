/*
 * Classifies member role strings without regard to case and decides whether member protection
 * blocks viewing a business card. Role checks accept both word and number codes, and null yields
 * false.
 */
package com.telravo.app.features.group

fun String?.isGroupOwnerRole(): Boolean {
    val normalizedRole = this?.lowercase()
    // For example, "OWNER" lowercases to "owner" and matches; null stays null and never matches.
    return normalizedRole in listOf("master", "owner", "1")
}

fun String?.isGroupManagerRole(): Boolean {
    val normalizedRole = this?.lowercase()
    // Includes every owner value, so any owner also counts as a manager.
    return normalizedRole in listOf("master", "owner", "manager", "admin", "1", "2")
}

fun shouldBlockByMemberProtection(
    viewerType: String?,
    targetType: String?,
    canViewBusinessCard: String?
): Boolean {
    return shouldBlockByMemberProtection(
        viewerIsGroupManager = viewerType.isGroupManagerRole(),
        targetIsGroupManager = targetType.isGroupManagerRole(),
        canViewBusinessCard = canViewBusinessCard
    )
}

fun shouldBlockByMemberProtection(
    viewerIsGroupManager: Boolean,
    targetIsGroupManager: Boolean,
    canViewBusinessCard: String?
): Boolean {
    // Blocks only when the flag is exactly "N" and neither side is a manager; "n" or null never
    // blocks.
    return canViewBusinessCard == "N" && !viewerIsGroupManager && !targetIsGroupManager
}

/**
 * The JvmName keeps this from clashing with the extension above, since both would otherwise
 * compile to the same static signature.
 */
@JvmName("isGroupManagerRoleOf")
fun isGroupManagerRole(memberType: String?): Boolean = memberType.isGroupManagerRole()
