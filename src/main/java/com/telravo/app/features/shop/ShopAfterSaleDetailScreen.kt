package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.refresh

import kotlinx.coroutines.launch

class ShopAfterSaleDetailScreen(
    private val afterSaleId: Long,
) : Screen {

    @Composable
    override fun Content() {
        // The tag carries afterSaleId, so each after-sale id gets its own screen model instead of
        // sharing one.
        val model = rememberScreenModel(tag = "shop_after_sale:$afterSaleId") { ShopAfterSaleDetailScreenModel(afterSaleId) }
        val afterSale by model.afterSale.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val errorMessage by model.errorMessage.collectAsState()
        val submittingReturn by model.submittingReturn.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // The return form is held with remember, not rememberSaveable, so typed text lasts only
        // while this Content stays in composition.
        var returnCompany by remember { mutableStateOf("") }
        var returnNo by remember { mutableStateOf("") }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                ShopTopBar(
                    title = "退款详情",
                    onBack = { navigator.pop() },
                )
                // Copying the delegated state into a local val lets the when branches smart-cast
                // sale to non-null.
                val sale = afterSale
                when {
                    // The spinner shows only while nothing is loaded yet, so a reload with data
                    // already present keeps the content on screen.
                    sale == null && isLoading -> ShopLoading(modifier = Modifier.weight(1f))

                    // A blank error message falls back to the default failure text, and the action
                    // calls retry() on the same model.
                    sale == null -> ShopEmptyState(
                        text = errorMessage.ifBlank { "售后单加载失败" },
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.refresh,
                        actionText = "重新加载",
                        onAction = { model.retry() },
                    )

                    else -> Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        ShopAfterSaleStatusCard(afterSale = sale)
                        ShopAfterSaleReturnCard(
                            afterSale = sale,
                            returnCompany = returnCompany,
                            returnNo = returnNo,
                            onReturnCompanyChange = { returnCompany = it },
                            onReturnNoChange = { returnNo = it },
                            submitting = submittingReturn,
                            onSubmit = {
                                scope.launch {
                                    // Runs in the composition scope, so it is cancelled if the
                                    // screen leaves composition mid-submit. Both fields are
                                    // trimmed before sending.
                                    val success = model.submitReturn(
                                        company = returnCompany.trim(),
                                        no = returnNo.trim(),
                                    )
                                    // The fields are cleared only on success, so a failed submit
                                    // keeps what the user typed.
                                    if (success) {
                                        AppToast.show("已提交，等待商家确认收货")
                                        returnCompany = ""
                                        returnNo = ""
                                    }
                                }
                            },
                        )
                        ShopAfterSaleGoodsCard(afterSale = sale)
                        ShopAfterSaleFormCard(afterSale = sale)
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }
            }
        }
    }
}
