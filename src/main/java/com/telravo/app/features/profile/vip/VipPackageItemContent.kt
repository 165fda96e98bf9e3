/*
 * Draws the package at an index as a card, selected when its id matches the shared
 * selectedPackageId state, which a click overwrites.
 */
package com.telravo.app.features.profile.vip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telravo.app.api.model.VipPackage

internal class VipPackageItemContent(
    private val items: List<VipPackage>,
    private val selectedPackageId: MutableState<String>,
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
        val pkg = items[index]
        VipPackageCard(
            pkg = pkg,
            selected = pkg.id == selectedPackageId.value,
            onClick = remember(pkg) { VipPackageSelector(pkg, selectedPackageId) },
        )
    }
}
