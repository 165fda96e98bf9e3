/*
 * Click handler that stores its package's id in the shared selection state, replacing any previous
 * choice.
 */
package com.telravo.app.features.profile.vip

import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.VipPackage

internal class VipPackageSelector(
    private val pkg: VipPackage,
    private val selectedPackageId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedPackageId.value = pkg.id
    }
}
