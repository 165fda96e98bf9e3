/*
 * Loads a shared AI role's detail by id and opens the role feed in marketplace preview mode, or
 * shows a toast and stops when the lookup returns null.
 */
package com.telravo.app.features.chat

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.AiRoleApi
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.airole.feed.RoleFeedScreen
import com.telravo.app.features.airole.share.AiRoleSharePayload

class ChatAiRoleShareOpener(
    private val payload: AiRoleSharePayload,
    private val navigator: Navigator,
) {
    suspend fun open() {
        val detail = AiRoleApi.getDetail(payload.roleId)
        if (detail == null) {
            AppToast.show("该角色已下架")
            return
        }
        // The payload's tagline replaces the one carried by the converted card.
        val card = detail.toCard().copy(tagline = payload.tagline)
        navigator.push(RoleFeedScreen(card, previewMarketplace = true))
    }
}
