/*
 * Formats five counters as label/value string pairs, ordered friends, follows, fans, collects,
 * views, not in parameter order.
 */
package com.telravo.app.features.profile.mine

internal suspend fun statsPairs(
    friends: Int,
    collects: Int,
    follows: Int,
    fans: Int,
    views: Int,
): List<Pair<String, String>> = listOf(
    "好友" to friends.toString(),
    "关注" to follows.toString(),
    "粉丝" to fans.toString(),
    "收藏" to collects.toString(),
    "观看" to views.toString(),
)
