package com.telravo.app.features.chat.productshare

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

class ShareProductScreen(
    private val payload: ProductSharePayload? = null,
    private val onResult: ((ShareProductResult) -> Unit)? = null,
    private val customSender: (suspend (ShareTarget) -> Boolean)? = null,
    private val sectionFilter: ShareSectionFilter = ShareSectionFilter.ALL,
    private val title: String = "选择会话",
    private val payloadProvider: (suspend () -> ProductSharePayload)? = null,
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The model is built once per screen and kept across recompositions, so it holds the
        // constructor values from first composition.
        val screenModel = rememberScreenModel {
            ShareProductScreenModel(
                payload = payload,
                customSender = customSender,
                sectionFilter = sectionFilter,
                payloadProvider = payloadProvider,
            )
        }
        // sectionFilter goes to both the model and the body so they show the same sections.
        ShareProductPickerBody(
            screenModel = screenModel,
            screenTitle = title,
            onNavigateBack = { navigator.pop() },
            onResult = onResult,
            sectionFilter = sectionFilter,
        )
    }
}
