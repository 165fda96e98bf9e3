package com.telravo.app.features.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantSecondaryButton
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopTopBar

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.shop

/**
 * 经营商品、订单、售后与结算的商城身份入口。
 */
class MerchantEntryScreen : Screen {
    @Composable
    override fun Content() {
        // Identity state comes from MerchantIdentityManager, while this model only supplies
        // refreshing and error.
        val screenModel = rememberScreenModel<MerchantEntryScreenModel>()
        val mine by MerchantIdentityManager.mine.collectAsState()
        val status by MerchantIdentityManager.status.collectAsState()
        val realnameOk by MerchantIdentityManager.realnameOk.collectAsState()
        val rejectReason by MerchantIdentityManager.rejectReason.collectAsState()
        val refreshing by screenModel.refreshing.collectAsState()
        val error by screenModel.error.collectAsState()
        val isTopScreen = LocalIsTopScreen.current
        // Seeded synchronously so the first frame already reflects the session before the effect
        // runs.
        var sessionReady by remember { mutableStateOf(MerchantSession.isValid()) }

        // Keyed on isTopScreen, so this runs again whenever the screen returns to the top. It
        // re-reads the session and refreshes, since both may have changed on screens shown above
        // it.
        LaunchedEffect(isTopScreen) {
            if (isTopScreen) {
                sessionReady = MerchantSession.isValid()
                screenModel.refresh()
            }
        }

        // While mine is null and no error is set, the card counts as loading even before a refresh
        // starts, so the first frame never shows a failure. It counts as failed only once
        // refreshing has stopped with a non-blank error, and once mine is set both flags are
        // false.
        val identityCard = shopIdentityCard(
            loading = mine == null && (refreshing || error.isBlank()),
            failed = mine == null && !refreshing && error.isNotBlank(),
            error = error,
            realnameOk = realnameOk,
            status = status,
            rejectReason = rejectReason,
            sessionReady = sessionReady,
            onRefresh = screenModel::refresh
        )

        Column(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            ShopTopBar("商城商家", onBack = { AppNavigator.pop() })
            // weight(1f) gives the scroll area the height left below the top bar.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
            ) {
                Spacer(Modifier.height(16.dp))
                IdentityCard(
                    Iconsax.Outline.shop,
                    ShopColors.accent,
                    ShopColors.accentSoft,
                    "商城商家",
                    "经营商品、订单、售后与结算",
                    identityCard.badge,
                    identityCard.tone,
                    identityCard.onClick
                )
                identityCard.notice?.let { notice ->
                    Spacer(Modifier.height(16.dp))
                    MerchantNoticeBlock(notice.title, notice.message)
                    // A notice without an action shows text only, and primary picks the button
                    // style.
                    notice.action?.let { action ->
                        Spacer(Modifier.height(12.dp))
                        if (notice.primary) {
                            MerchantPrimaryButton(notice.actionText, onClick = action)
                        } else {
                            MerchantSecondaryButton(notice.actionText, onClick = action)
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
