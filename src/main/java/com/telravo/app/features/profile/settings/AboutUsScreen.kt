/*
 * Renders the about page as a Voyager screen: a fixed top bar with a back button above a scrolling
 * column with the logo, the app name, a tappable version label, two link cards, two buttons that
 * push protocol web screens, and a card of company and licence rows. Tapping the version label
 * launches checkAppVersion on the composition's coroutine scope and passes it three remembered
 * states. That function fills latestVersion, raises showUpdateDialog and clears isChecking when it
 * ends. The update dialog is composed after the page while the flag is set and a version is
 * present. The private helper composables only style fixed content.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.model.AppVersion
import com.telravo.app.core.util.AppLogger

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.util.PlatformUrlLauncher
import com.telravo.app.core.util.PlatformVersion
import com.telravo.app.features.webview.ProtocolWebScreen
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowLeft
import io.github.rabehx.iconsax.outline.arrowRight
import org.jetbrains.compose.resources.painterResource

// 资源前缀
private const val RES_PREFIX_ABOUT = "composeResources/paopao.composeapp.generated.resources/drawable"

private const val OFFICIAL_SITE = "https://site.example"

private const val SUPPORT_URL = "https://site.example/support"

private const val COMPANY_NAME = "示例集团"

private const val ICP_RECORD = "ICP备00000000号"

private const val ICP_LICENSE = "B2-00000000"

/**
 * Building the drawable resource by hand needs the opt-in because these constructors are internal
 * resource API. The single item has an empty qualifier set, so this one PNG under RES_PREFIX_ABOUT
 * is the only candidate for the logo.
 */
@OptIn(InternalResourceApi::class)
private val AppLogoAbout = DrawableResource(
    "drawable:ic_app_logo",
    setOf(ResourceItem(emptySet(), "$RES_PREFIX_ABOUT/ic_app_logo.png", -1, -1)),
)

// 页面配色
private val PageBg = Color(0xFFF0F0F0)
private val CardBg = Color.White
/**
 * Internal rather than private, so other files in this module can use it for text and icon tint.
 */
internal val LabelColor = Color(0xFF111827)
private val ValueColor = Color(0xFF666666)
private val UrlColor = Color(0xFF9AA0A8)
private val MutedColor = Color(0xFF9AA0A8)
private val DividerColor = Color(0xFFF0F1F3)
private val ChevronColor = Color(0xFFC0C4CC)
private val ButtonTop = Color(0xFF3B82F6)
private val ButtonBottom = Color(0xFF2563EB)
private val IconTileBg = Color(0xFFF5F7FA)

class AboutUsScreen : Screen {

    @Composable
    override fun Content() {
        // Set to true by the tap handler before the coroutine starts and cleared in
        // checkAppVersion's finally block. It also decides whether the spinner is shown next to
        // the version label.
        val isChecking = remember { mutableStateOf(false) }
        val showUpdateDialog = remember { mutableStateOf(false) }
        // Holds the version from the last check that found a newer build. Dismissing the dialog
        // leaves it set, and the next such check replaces it.
        val latestVersion = remember { mutableStateOf<AppVersion?>(null) }
        // Tied to this composition, so a check still running is cancelled when the screen leaves
        // composition.
        val scope = rememberCoroutineScope()
        // Read once and kept across recompositions. The same string is shown in the label and is
        // passed to the version comparison.
        val appVersion = remember { PlatformVersion.appVersion }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(PageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The top bar sits outside the scrolling column, so it stays visible.
            // statusBarsPadding moves it below the system status bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                    Icon(Iconsax.Outline.arrowLeft, contentDescription = null, modifier = Modifier.size(20.dp), tint = LabelColor)
                }
                // Weight 1f gives the title all the width between the back button and the trailing
                // spacer, and the text is centred inside that span.
                Text(
                    text = "关于我们",
                    modifier = Modifier.weight(1f),
                    color = LabelColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // Matches the back button's 40dp width. Without it, the title span would run from
                // 48dp to the right edge minus 8dp, and its centre would shift 20dp right of the
                // screen centre.
                Spacer(Modifier.width(40.dp))
            }

            // weight(1f) bounds the scrolling body to the height left below the top bar, which
            // verticalScroll needs. The padding comes after the scroll, so it is inside the
            // scrolled content and scrolls with it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(18.dp))
                // Modifier order matters here. shadow with clip = false draws outside the tile,
                // clip then rounds the corners, and background fills the rounded shape. Putting
                // clip before shadow would cut the shadow off.
                Box(
                    modifier = Modifier
                        .size(68.dp)
                        .shadow(
                            elevation = 12.dp,
                            shape = RoundedCornerShape(19.dp),
                            clip = false,
                            ambientColor = Color(0x1A000000),
                            spotColor = Color(0x1A000000),
                        )
                        .clip(RoundedCornerShape(19.dp))
                        .background(IconTileBg),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(AppLogoAbout),
                        contentDescription = "荟音",
                        modifier = Modifier.fillMaxSize().padding(8.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "荟音",
                    color = LabelColor,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    style = TextStyle(brush = AppTheme.Login.brandLinearGradient),
                )
                Spacer(Modifier.height(3.dp))
                // Tapping the version label starts an update check
                Row(
                    modifier = Modifier
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            // Taps while a check is running are ignored. The flag is set
                            // synchronously before the launch, so a quick second tap already finds
                            // it true.
                            if (!isChecking.value) {
                                if (AppConfig.App.debug) {
                                    // Prints a console trace only when the debug config flag is
                                    // on.
                                    println("🟢 [AboutUsScreen] ▶ 用户点击「软件版本」，开始检查更新")
                                }
                                isChecking.value = true
                                // Passes the state holders rather than their values, so the
                                // suspend function can write its result back. It also clears the
                                // busy flag whether the check succeeds, fails or is cancelled.
                                scope.launch { checkAppVersion(appVersion, latestVersion, showUpdateDialog, isChecking) }
                            }
                        }
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "版本 $appVersion",
                        color = MutedColor,
                        fontSize = 13.sp,
                    )
                    // The 6dp gap and the 12dp spinner appear only while a check runs, which
                    // widens the clickable row for that time.
                    if (isChecking.value) {
                        Spacer(Modifier.width(6.dp))
                        CircularProgressIndicator(
                            modifier = Modifier.size(12.dp),
                            color = MutedColor,
                            strokeWidth = 1.5.dp,
                        )
                    }
                }

                Spacer(Modifier.height(18.dp))
                // Each card shows an address as text and opens it through the platform launcher on
                // tap. The shown and opened strings are separate literals, so both must be changed
                // together.
                LinkCard("官方网站", "https://www.company.example") { PlatformUrlLauncher.openUrl("https://www.company.example") }
                Spacer(Modifier.height(8.dp))
                LinkCard("技术支持", "https://www.company.example/support") { PlatformUrlLauncher.openUrl("https://www.company.example/support") }

                Spacer(Modifier.height(14.dp))
                // Both buttons push the same web screen type, each with a host from
                // AppConfig.Privacy and its own page title.
                BlueActionButton(
                    text = "用户协议",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { AppNavigator.push(ProtocolWebScreen(AppConfig.Privacy.serviceHost, "用户服务协议")) },
                )
                Spacer(Modifier.height(10.dp))
                BlueActionButton(
                    text = "隐私协议",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { AppNavigator.push(ProtocolWebScreen(AppConfig.Privacy.privacyHost, "隐私政策")) },
                )

                Spacer(Modifier.height(16.dp))
                BottomInfoBox()

                Spacer(Modifier.height(14.dp))
            }
        }

        // Copied into a local so Kotlin can smart-cast it to non-null for the dialog call, which
        // it cannot do on MutableState.value directly.
        val version = latestVersion.value
        // The dialog stays composed only while both conditions hold. onDismiss clears just the
        // flag.
        if (showUpdateDialog.value && version != null) {
            VersionUpdateDialog(
                appVersion = version,
                onDismiss = { showUpdateDialog.value = false },
            )
        }
    }

    // The card is clickable over its whole area, padding included, because clickable comes before
    // padding. Because clip comes before clickable, the press ripple follows the 12dp rounded
    // corners. The weighted inner row pushes the value and chevron to the right edge, and a long
    // value is cut to one line with an ellipsis.
    @Composable
    private fun LinkCard(label: String, value: String, onClick: () -> Unit) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 6.dp,
                    shape = RoundedCornerShape(12.dp),
                    clip = false,
                    ambientColor = Color(0x0A000000),
                    spotColor = Color(0x14000000),
                )
                .clip(RoundedCornerShape(12.dp))
                .background(CardBg)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 13.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, color = LabelColor, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Row(
                    modifier = Modifier.weight(1f).padding(start = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(value, color = UrlColor, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                    Spacer(Modifier.width(2.dp))
                    Icon(Iconsax.Outline.arrowRight, contentDescription = null, modifier = Modifier.size(14.dp), tint = ChevronColor)
                }
            }
        }
    }

    // A button with a fixed height of 44dp and a vertical gradient from ButtonTop to ButtonBottom.
    // The caller's modifier is applied first, so the caller's width, here fillMaxWidth, combines
    // with the fixed height. It uses the same shadow, clip, then background order as the cards.
    @Composable
    private fun BlueActionButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
        Box(
            modifier = modifier
                .height(44.dp)
                .shadow(
                    elevation = 6.dp,
                    shape = RoundedCornerShape(12.dp),
                    clip = false,
                    ambientColor = Color(0x2A3B82F6),
                    spotColor = Color(0x263B82F6),
                )
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.verticalGradient(listOf(ButtonTop, ButtonBottom)))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }

    @Composable
    private fun BottomInfoBox() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 6.dp,
                    shape = RoundedCornerShape(14.dp),
                    clip = false,
                    ambientColor = Color(0x0A000000),
                    spotColor = Color(0x14000000),
                )
                .clip(RoundedCornerShape(14.dp))
                .background(CardBg)
                .padding(horizontal = 16.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            InfoRow("公司名称", "示例公司")
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(1.dp).background(DividerColor))
            InfoRow("APP备案号", "蜀ICP备0000000000号-1A")
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(1.dp).background(DividerColor))
            InfoRow("ICP许可证编号", "川B2-00000000")
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(1.dp).background(DividerColor))
            Text(
                text = "© 荟音 版权所有",
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 12.dp),
                color = MutedColor,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }

    // The label keeps its natural width, and the value fills the rest, right-aligned and starting
    // 12dp after the label. A value too long for that space is cut to one line with an ellipsis
    // instead of wrapping.
    @Composable
    private fun InfoRow(label: String, value: String) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = LabelColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(
                text = value,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                color = ValueColor,
                fontSize = 12.sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
