/*
 * Binds one role card to its click callback and passes that role when invoked.
 */
package com.telravo.app.features.search

import com.telravo.app.api.model.AiRoleCard

private class AllTabRoleClickAction(
    private val onRoleClick: (AiRoleCard) -> Unit,
    private val role: AiRoleCard,
) : () -> Unit {
    override fun invoke() {
        onRoleClick(role)
    }
}
