package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ShieldTick

class GroupBuyStoreQualificationScreen(
    private val storeId: String,
    private val storeName: String = "",
    private val storeCover: String = "",
    private val storeAddress: String = "",
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The tag includes storeId so each store gets its own cached model; storeId is only read
        // when the model is created, so a reused tag keeps its first store.
        val screenModel = rememberScreenModel(tag = "groupbuy_qualification:$storeId") {
            GroupBuyStoreQualificationScreenModel(storeId)
        }
        val qualification by screenModel.qualification.collectAsState()
        val loading by screenModel.loading.collectAsState()
        val error by screenModel.error.collectAsState()
        var previewImage by remember { mutableStateOf<String?>(null) }

        Box(
            Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg),
        ) {
            Column(Modifier.fillMaxSize().navigationBarsPadding()) {
                GroupBuyTopBar(
                    title = "商家资质",
                    onBack = { navigator.pop() },
                )
                // Branch order matters: loading and error replace the page only while no
                // qualification is held, so a refresh or a later error keeps the data already
                // shown.
                when {
                    loading && qualification == null ->
                        GroupBuyLoading(Modifier.weight(1f))

                    error.isNotBlank() && qualification == null ->
                        GroupBuyEmptyView(
                            text = error,
                            modifier = Modifier.weight(1f),
                            icon = Iconsax.Outline.ShieldTick,
                            actionLabel = "重新加载",
                            onAction = { screenModel.load(refresh = true) },
                        )

                    // Reached when loading has finished with no error and no data, or the data
                    // reports itself empty.
                    qualification == null || qualification?.isEmpty() == true ->
                        GroupBuyEmptyView(
                            text = "商家暂未公示资质信息",
                            modifier = Modifier.weight(1f),
                            icon = Iconsax.Outline.ShieldTick,
                        )

                    else -> {
                        // The !! holds because the branch above catches null; a delegated `by`
                        // property gets no smart cast.
                        QualificationBody(
                            qualification = qualification!!,
                            storeName = storeName,
                            storeCover = storeCover,
                            storeAddress = storeAddress,
                            onPreviewImage = { previewImage = it },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            // Drawn after the Column inside the Box so the preview sits on top of the page.
            previewImage?.let { url ->
                QualificationImagePreview(
                    imageUrl = url,
                    onDismiss = { previewImage = null },
                )
            }
        }
    }
}
