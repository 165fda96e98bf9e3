/*
 * Draws the role at a staggered-grid index as a RoleCardItem whose click calls onRoleClick with
 * that role.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.features.airole.components.RoleCardItem

private class AiTabRoleContent(
    private val items: List<AiRoleCard>,
    private val onRoleClick: (AiRoleCard) -> Unit,
) {
    @Composable operator fun LazyStaggeredGridItemScope.invoke(index: Int) {
        val role = items[index]
        // Remembered per callback and role, so recomposition reuses the same lambda.
        val roleClick = remember(onRoleClick, role) { { onRoleClick(role) } }
        RoleCardItem(
            role = role,
            onClick = roleClick,
        )
    }
}
