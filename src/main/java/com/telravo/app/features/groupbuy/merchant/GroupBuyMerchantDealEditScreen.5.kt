package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantTopBar
import org.koin.compose.koinInject

class GroupBuyMerchantDealEditScreen(
    private val dealId: Long?,
) : Screen {

    @Composable
    override fun Content() {
        val nav = LocalNav.current
        val model: GroupBuyMerchantDealEditScreenModel = koinInject()
        val state by model.state.collectAsState()
        val form by model.form.collectAsState()
        val snackbar = remember { SnackbarHostState() }

        // Keyed on dealId, so this reruns only when the screen is opened for a different deal or
        // switches to creating one. A null dealId means a new deal, so the form is reset instead
        // of loaded.
        LaunchedEffect(dealId) {
            model.clearMessages()
            if (dealId != null) model.load(dealId)
            else model.reset()
        }
        // Keyed on the error text. The same message raised twice in a row will not show a second
        // snackbar, and a null error shows nothing.
        LaunchedEffect(state.error) {
            state.error?.let { snackbar.showSnackbar(it) }
        }
        val saved = state.saved
        // When editing, the screen goes back to where it came from. A newly created deal instead
        // replaces this screen with its detail page, so Back does not return to the filled-in
        // create form.
        LaunchedEffect(saved) {
            if (saved != null) {
                if (dealId != null) nav.pop()
                else nav.replace(GroupBuyMerchantDealDetailScreen(saved.id))
            }
        }

        val scroll = rememberScrollState()

        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            topBar = {
                MerchantTopBar(
                    title = if (dealId == null) "新建团购" else "编辑团购",
                    onBack = nav::pop,
                )
            },
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (state.isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

                GbEditSection(title = "核销与预约") {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        GbMiniField(
                            value = form.maxPerOrder, hint = "10",
                            label = "每单最多", modifier = Modifier.weight(1f),
                            keyboardType = KeyboardType.Number,
                            onValue = remember(model) {
                                { v -> model.editForm { f -> f.copy(maxPerOrder = v.filter(Char::isDigit)) } }
                            },
                        )
                        GbMiniField(
                            value = form.limitPerUser, hint = "0 不限",
                            label = "每人限购", modifier = Modifier.weight(1f),
                            keyboardType = KeyboardType.Number,
                            onValue = remember(model) {
                                { v -> model.editForm { f -> f.copy(limitPerUser = v.filter(Char::isDigit)) } }
                            },
                        )
                        GbMiniField(
                            value = form.limitPerDevice, hint = "0 不限",
                            label = "每台设备", modifier = Modifier.weight(1f),
                            keyboardType = KeyboardType.Number,
                            onValue = remember(model) {
                                { v -> model.editForm { f -> f.copy(limitPerDevice = v.filter(Char::isDigit)) } }
                            },
                        )
                    }
                    GbFieldLabel("是否需要预约")
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Choosing "不需要" only changes the flag. Any advance-days text already
                        // typed stays in the form and is just hidden.
                        GbChip(
                            text = "不需要", selected = !form.reservationRequired,
                            onClick = remember(model) { { model.editForm { f -> f.copy(reservationRequired = false) } } },
                        )
                        GbChip(
                            text = "需要", selected = form.reservationRequired,
                            onClick = remember(model) { { model.editForm { f -> f.copy(reservationRequired = true) } } },
                        )
                    }
                    // The advance-days field is only shown when a reservation is required.
                    if (form.reservationRequired) {
                        GbFieldLabel("需提前预约天数")
                        MerchantField(
                            value = form.reservationAdvanceDays,
                            onValue = remember(model) {
                                { v -> model.editForm { f -> f.copy(reservationAdvanceDays = v.filter(Char::isDigit)) } }
                            },
                            hint = "如 1",
                            keyboardType = KeyboardType.Number,
                        )
                    }
                }
            }
        }
    }

}
