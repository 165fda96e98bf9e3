/*
 * Holds lazy-list item content as shared composable lambdas, so the members screen passes the same
 * instances on every recomposition instead of building new ones.
 */
package com.telravo.app.features.group.members

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telravo.app.features.contacts.widgets.ContactsSectionHeader

internal object AllMembersScreenSingletons {
    /**
     * Shows fixed section header text through ContactsSectionHeader.
     */
    val groupAdminsHeader: @Composable LazyItemScope.() -> Unit = {
        ContactsSectionHeader("群主 / 管理员")
    }

    /**
     * Vertical gaps used as lazy list item bodies: 6 dp here, 48 dp below.
     */
    val spacerSixDp: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(6.dp))
    }

    val spacerFortyEightDp: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(48.dp))
    }
}
