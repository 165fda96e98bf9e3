/*
 * Holds a friend's user ID, nickname and portrait URL for ShareTarget.Friend.
 */
package com.telravo.app.features.bubblecircle

internal data class ShareFriend(val userID: String, val nickname: String, val portrait: String)
