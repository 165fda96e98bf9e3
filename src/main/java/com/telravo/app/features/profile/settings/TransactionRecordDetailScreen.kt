/*
 * Shows one wallet transaction record, fetched by id, as a Voyager screen with a loading, an error
 * and a detail state. Content keeps three remembered values that an effect keyed on the id fills
 * from WalletApi.getRecordDetail, and each recomposition picks a branch from them. The detail
 * branch stacks a header, a basic info card, an optional related card and a card chosen by the
 * transaction type string. Retry does not rerun the effect; it swaps this screen for a new
 * instance on the navigator stack.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.TransactionRecordDetail
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme

/**
 * Holds only the record id, and all fetched data lives in composition state, so a freshly pushed
 * instance starts empty and loads again.
 */
class TransactionRecordDetailScreen(
    private val recordId: Long,
) : Screen {
    @Composable
    override fun Content() {
        var detail by remember { mutableStateOf<TransactionRecordDetail?>(null) }
        var isLoading by remember { mutableStateOf(true) }
        var loadFailed by remember { mutableStateOf(false) }

        // Clears the failure flag before fetching. A null result counts as a failure and leaves
        // detail unchanged, which is null on a first load.
        LaunchedEffect(recordId) {
            isLoading = true
            loadFailed = false
            val result = WalletApi.getRecordDetail(recordId, false)
            if (result != null) {
                detail = result
            } else {
                loadFailed = true
            }
            isLoading = false
        }

        // A local copy lets the null check in the when below smart-cast it, which the delegated
        // var does not allow, so the else branch gets a non-null record.
        val currentDetail = detail
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground),
        ) {
            when {
                // Checked first so the spinner wins over any stale error or detail while a fetch
                // is in flight.
                isLoading -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(36.dp),
                            color = Color(0xFF4A8FEF),
                        )
                    }
                }
                // Covers both the failure flag and a missing record, so the else branch never sees
                // null.
                loadFailed || currentDetail == null -> {
                    ErrorState(
                        onRetry = {
                            // Retry by re-pushing a fresh instance
                            AppNavigator.pop()
                            AppNavigator.push(TransactionRecordDetailScreen(recordId))
                        },
                    )
                }
                else -> {
                    // The scroll position is remembered only while this branch stays composed.
                    val scrollState = rememberScrollState()
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState),
                    ) {
                        DetailHeader(currentDetail)
                        Spacer(Modifier.height(20.dp))
                        BasicInfoCard(currentDetail)
                        // Show related user card if there's meaningful data
                        val showRelated = currentDetail.relatedUserName.isNotBlank() ||
                            currentDetail.relatedUserNo.isNotBlank() ||
                            currentDetail.transactionDetail?.counterpartyName?.isNotBlank() == true ||
                            currentDetail.transactionDetail?.senderName?.isNotBlank() == true
                        // The related card appears if any related name or number is present, or if
                        // either group name is present. A record with only a group name still gets
                        // the card.
                        if (showRelated || !currentDetail.groupName.isNullOrBlank() || !currentDetail.transactionDetail?.groupName.isNullOrBlank()) {
                            Spacer(Modifier.height(12.dp))
                            RelatedCard(currentDetail)
                        }
                        // Type-specific detail card
                        currentDetail.transactionDetail?.let { txDetail ->
                            Spacer(Modifier.height(12.dp))
                            // A type string not listed here shows no type card, even when
                            // transactionDetail is present. The red_packet and transfer cards also
                            // get the whole record.
                            when (currentDetail.transactionType) {
                                "withdraw" -> WithdrawDetailCard(txDetail)
                                "gift" -> GiftDetailCard(txDetail)
                                "coin_exchange" -> CoinExchangeDetailCard(txDetail)
                                "red_packet" -> RedPacketDetailCard(txDetail, currentDetail)
                                "transfer" -> TransferDetailCard(txDetail, currentDetail)
                                else -> {}
                            }
                        }
                        Spacer(Modifier.height(28.dp))
                    }
                }
            }
        }
    }
}
