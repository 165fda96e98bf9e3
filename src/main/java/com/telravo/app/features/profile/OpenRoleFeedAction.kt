/*
 * A callback that pushes the feed screen for the captured AI role card onto the navigator.
 */
package com.telravo.app.features.profile

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.features.airole.feed.RoleFeedScreen

private class OpenRoleFeedAction(
    private val navigator: Navigator,
    private val role: AiRoleCard,
) : () -> Unit {
    override fun invoke() {
        navigator.push(RoleFeedScreen(role))
    }
}
