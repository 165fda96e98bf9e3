/*
 * Looks up a user's active punishment of a given type, checking expiry in Unix seconds.
 */
package com.telravo.app.api.model

import com.telravo.app.core.util.currentTimeMillis

/** 返回指定类型 [type] 中当前生效的惩罚（无则为 null）。 */
fun LocalUser.activePunishment(type: String): UserPunishmentInfo? {
    // Converted to seconds so it compares with endUnix.
    val now = currentTimeMillis() / 1000
    return punishments.firstOrNull { it.type == type && it.isActiveAt(now) }
}

/** 惩罚是否仍生效：永久 / endUnix<=0 / 未到期。 */
private fun UserPunishmentInfo.isActiveAt(now: Long): Boolean =
    permanent || endUnix <= 0L || endUnix > now
