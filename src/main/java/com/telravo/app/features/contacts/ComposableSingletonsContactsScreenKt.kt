/*
 * Holds composable lambdas for lazy list items on the contacts screen: one draws the
 * empty-contacts hint, two add a spacer of BOTTOM_BAR_CONTENT_INSET height. As object vals, each
 * lambda is created once and reused rather than rebuilt on every recomposition.
 */
package com.telravo.app.features.contacts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telravo.app.features.contacts.widgets.ContactsEmptyHint
import com.telravo.app.features.home.BOTTOM_BAR_CONTENT_INSET

object ComposableSingletonsContactsScreenKt {
    internal val emptyContactsHint: @Composable LazyItemScope.() -> Unit = {
        ContactsEmptyHint()
    }

    // Bottom spacers so the last list item is not hidden behind the bottom bar
    internal val contactsBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(BOTTOM_BAR_CONTENT_INSET))
    }

    /**
     * Same height as contactsBottomSpacer, but kept as a separate lambda.
     */
    internal val notificationAccountsBottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(BOTTOM_BAR_CONTENT_INSET))
    }
}
