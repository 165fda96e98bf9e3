/*
 * Removes the chat peer as a friend through the backend and pops the navigator only if that call
 * returns; every exception is dropped.
 */
package com.telravo.app.features.chat

import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.FriendApi

suspend fun deleteFriendAndPop(screen: ChatDetailScreen, navigator: Navigator) {
    try {
        FriendApi.delFriend(screen.peerUserID)
        try { navigator.pop() } catch (_: Exception) {}
    } catch (_: Exception) {}
}
