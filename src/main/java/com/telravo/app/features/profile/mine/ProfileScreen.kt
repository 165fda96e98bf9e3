/*
 * Exposes the profile tab as a Voyager screen; rememberScreenModel keeps one ProfileScreenModel
 * for it and passes it to ProfileTabContent.
 */
package com.telravo.app.features.profile.mine

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

class ProfileScreen : Screen {
    @Composable
    override fun Content() {
        val model = rememberScreenModel { ProfileScreenModel() }
        ProfileTabContent(model)
    }
}
