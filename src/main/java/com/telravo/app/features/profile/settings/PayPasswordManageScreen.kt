package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.MineApi
import com.telravo.app.core.theme.SettingsTheme

/**
 * 设置支付密码界面
 */
class PayPasswordManageScreen : Screen {
    @Composable
    override fun Content() {
        // Read once and remembered; later cache changes are not picked up while the screen is
        // shown.
        val account = remember { payPassAccountFromCache() }
        var hasPayPass by remember { mutableStateOf<Boolean?>(null) }
        var isLoading by remember { mutableStateOf(true) }

        // Runs once while this screen stays in composition; recomposition does not repeat the
        // check.
        LaunchedEffect(Unit) {
            // 只检查是否已设置支付密码
            hasPayPass = try {
                MineApi.checkPayPass()
            } catch (_: Exception) {
                // Any failed request counts as "not set", so errors show NotSetSection rather than
                // keeping the spinner.
                false
            }
            // Cleared only after hasPayPass is assigned, so the branches below never see null.
            isLoading = false
        }

        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(SettingsTheme.Base.pageBackground),
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
            ) {
                TopBar()

                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(top = 20.dp),
                ) {
                    if (isLoading) {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 80.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(28.dp),
                                color = Color(0xFF5B9CF6),
                                strokeWidth = 2.5.dp
                            )
                        }
                    } else if (hasPayPass == false) {
                        NotSetSection(account)
                    } else {
                        // Reached only when the check returned true; null is ruled out because
                        // isLoading is still true until a value is set.
                        HasSetSection(account)
                    }
                }
            }
        }
    }
}
