/*
 * Draws the 'mine' tab from ProfileScreenModel state: a clipped header with the user's background,
 * avatar, name and ID; a counters row; a four-column service grid; and entry rows, each opening a
 * screen through AppNavigator. Tapping the header opens a background sheet. Choosing image or
 * video there opens the photo picker. A picked image goes straight to the model, while a picked
 * video first passes through a trim page. The sheet, picker and trim page are layered over the
 * scrolling column in one Box. Which service cells appear depends on MineServicesManager flags and
 * its disabled-cell set.
 */
package com.telravo.app.features.profile.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.util.PlatformShare
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import com.telravo.app.features.chat.widgets.picker.MediaType
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.contacts.ContactsScreen
import com.telravo.app.features.follow.FollowerListScreen
import com.telravo.app.features.mineservice.MineServicesManager
import com.telravo.app.features.shop.ShopMineOrdersScreen
import com.telravo.app.features.profile.favorites.FavoriteScreen
import com.telravo.app.features.profile.mine.bg.BgVideoTrimPage
import com.telravo.app.features.profile.mycircleposts.MyCirclePostsScreen
import com.telravo.app.features.profile.myworks.MyWorksScreen
import com.telravo.app.features.profile.settings.AlgorithmFilingScreen
import com.telravo.app.features.profile.settings.BubbleSettingScreen
import com.telravo.app.features.profile.settings.FeedbackScreen
import com.telravo.app.features.profile.settings.HelpCenterScreen
import com.telravo.app.features.profile.settings.LanguageSettingsScreen
import com.telravo.app.features.profile.settings.NumberMallScreen
import com.telravo.app.features.profile.settings.PersonalSettingsScreen
import com.telravo.app.features.profile.settings.RealNameAuthScreen
import com.telravo.app.features.profile.settings.SettingsScreen
import com.telravo.app.features.profile.settings.WalletScreen
import com.telravo.app.features.profile.userposts.UserPostsScreen
import com.telravo.app.features.profile.viewhistory.ViewHistoryScreen
import com.telravo.app.features.profile.vip.VipRechargeScreen
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowRight2
import io.github.rabehx.iconsax.outline.Barcode
import io.github.rabehx.iconsax.outline.Crown1
import io.github.rabehx.iconsax.outline.Edit2
import io.github.rabehx.iconsax.outline.Gallery
import io.github.rabehx.iconsax.outline.Heart
import io.github.rabehx.iconsax.outline.InfoCircle
import io.github.rabehx.iconsax.outline.MessageText
import io.github.rabehx.iconsax.outline.Messages1
import io.github.rabehx.iconsax.outline.Profile2User
import io.github.rabehx.iconsax.outline.ScanBarcode
import io.github.rabehx.iconsax.outline.Send2
import io.github.rabehx.iconsax.outline.Setting2
import io.github.rabehx.iconsax.outline.ShieldTick
import io.github.rabehx.iconsax.outline.ShoppingBag
import io.github.rabehx.iconsax.outline.Star1
import io.github.rabehx.iconsax.outline.Video
import io.github.rabehx.iconsax.outline.Wallet
import kotlinx.coroutines.launch

/** 背景卡片底部向统计区包裹的高度 */
internal val CARD_WRAP: Dp = 16.dp

/** 统计区左右内缩 */
internal val STATS_SIDE_INSET: Dp = 16.dp

/** 包裹条两端的斜收宽度 */
internal val WRAP_TAPER: Dp = 12.dp

/**
 * 背景外形：上部为满宽矩形（高 bodyH），下部为左右各内缩 insetX、两端斜收 taper 的包裹条（高 wrapH）。
 */
internal fun backdropSilhouette(width: Float, bodyH: Float, insetX: Float, wrapH: Float, taper: Float): Path = Path().apply {
    // Traces the outline clockwise with y pointing down: across the top, down the right edge to
    // bodyH, in by insetX, then diagonally in by taper and down by wrapH, across the bottom of the
    // strip, and back up and out on the left. For example, with width 400, bodyH 260, insetX 16,
    // wrapH 16 and taper 12, the corners are (0,0), (400,0), (400,260), (384,260), (372,276),
    // (28,276), (16,260) and (0,260).
    moveTo(0f, 0f)
    lineTo(width, 0f)
    lineTo(width, bodyH)
    lineTo(width - insetX, bodyH)
    // The strip's bottom edge is shorter than its top by taper at each end, which gives the
    // slanted sides. Once taper exceeds width/2 - insetX, the two bottom corners pass each other.
    lineTo(width - insetX - taper, bodyH + wrapH)
    lineTo(insetX + taper, bodyH + wrapH)
    lineTo(insetX, bodyH)
    lineTo(0f, bodyH)
    close()
}

/**
 * 「我的」Tab 内容：头部资料与背景、统计数、服务宫格和功能入口。
 * [isVisible] 为 false 时页面仍保持组合（HomeScreen 常驻底层），只是不在前台。
 */
@Composable
fun ProfileTabContent(model: ProfileScreenModel, isVisible: Boolean = true) {
    val user by model.user.collectAsState()
    val friends by model.friendCount.collectAsState()
    val follows by model.followCount.collectAsState()
    val fans by model.fansCount.collectAsState()
    val views by model.viewCount.collectAsState()
    val favorites by model.favoriteCount.collectAsState()
    val bgUploading by model.bgUploading.collectAsState()
    // The service flags are read straight from the MineServicesManager singleton, not from the
    // model; the model's fetchMineServices only calls that manager's refresh.
    val walletEnabled by MineServicesManager.walletEnabled.collectAsState()
    val aiRolesEnabled by MineServicesManager.aiRolesEnabled.collectAsState()
    val shopOrdersEnabled by MineServicesManager.shopOrdersEnabled.collectAsState()
    val disabledCells by MineServicesManager.disabledCells.collectAsState()
    val scope = rememberCoroutineScope()

    // The overlay chain runs sheet, then picker, then trim page. Its state lives in remember, so
    // it resets when this composable leaves composition.
    var showBgSheet by remember { mutableStateOf(false) }
    var pickerVisible by remember { mutableStateOf(false) }
    var trimItem by remember { mutableStateOf<PhotoItem?>(null) }

    // Coming to the front, the tab reads my profile again (a number or VIP bought elsewhere shows at once).
    LaunchedEffect(isVisible) { if (isVisible) model.refreshUserInfo() }

    // Starts as an empty list, so the counters row is empty until the producer runs. It recomputes
    // whenever any of the five counts changes. The labels from statsPairs are matched by exact
    // text in the click handler below, so a label must keep the same text in both places.
    val stats by produceState(emptyList<Pair<String, String>>(), friends, favorites, follows, fans, views) {
        value = statsPairs(friends, favorites, follows, fans, views)
    }

    // Recomputed only when one of the four keys changes. The list order is the grid order.
    // Optional cells are added only when their flag is on, and any key in disabledCells is then
    // dropped. With all three flags off and nothing disabled, 11 cells remain.
    val services = remember(walletEnabled, aiRolesEnabled, shopOrdersEnabled, disabledCells) {
        listOfNotNull(
            if (shopOrdersEnabled) ServiceItem(ServiceKey.SHOP_ORDERS, "我的订单", Iconsax.Outline.ShoppingBag, Color(0xFFF97316)) else null,
            ServiceItem(ServiceKey.FAVORITES, "我的收藏", Iconsax.Outline.Heart, Color(0xFFEF4444)),
            ServiceItem(ServiceKey.MY_WORKS, "我的作品", Iconsax.Outline.Video, Color(0xFF8B5CF6)),
            ServiceItem(ServiceKey.BUBBLE_CIRCLE, "我的动态", Iconsax.Outline.Gallery, Color(0xFF10B981)),
            ServiceItem(ServiceKey.FRIENDS, "好友", Iconsax.Outline.Profile2User, Color(0xFF3B82F6)),
            ServiceItem(ServiceKey.CHAT_BUBBLE, "聊天气泡", Iconsax.Outline.Messages1, Color(0xFF06B6D4)),
            if (aiRolesEnabled) ServiceItem(ServiceKey.AI_ROLES, "AI角色", Iconsax.Outline.Star1, Color(0xFFEC4899)) else null,
            ServiceItem(ServiceKey.NUMBER_MALL, "靓号商城", Iconsax.Outline.Barcode, Color(0xFFF59E0B)),
            ServiceItem(ServiceKey.VIP_RECHARGE, "会员中心", Iconsax.Outline.Crown1, Color(0xFFD97706)),
            if (walletEnabled) ServiceItem(ServiceKey.WALLET, "钱包", Iconsax.Outline.Wallet, Color(0xFF2563EB)) else null,
            ServiceItem(ServiceKey.REAL_NAME_AUTH, "实名认证", Iconsax.Outline.ShieldTick, Color(0xFF059669)),
            ServiceItem(ServiceKey.HELP_CENTER, "帮助中心", Iconsax.Outline.InfoCircle, Color(0xFF6B7280)),
            ServiceItem(ServiceKey.FEEDBACK, "建议反馈", Iconsax.Outline.MessageText, Color(0xFF6B7280)),
            ServiceItem(ServiceKey.SHARE_APP, "分享应用", Iconsax.Outline.Send2, Color(0xFF6B7280)),
        ).filter { it.key !in disabledCells }
    }

    // The when has no else branch, so a key not listed here does nothing on tap. AI_ROLES reuses
    // MyWorksScreen with posts hidden.
    fun openService(key: String) {
        when (key) {
            ServiceKey.SHOP_ORDERS -> AppNavigator.push(ShopMineOrdersScreen())
            ServiceKey.FAVORITES -> AppNavigator.push(FavoriteScreen())
            ServiceKey.MY_WORKS -> AppNavigator.push(MyWorksScreen())
            ServiceKey.BUBBLE_CIRCLE -> AppNavigator.push(MyCirclePostsScreen())
            ServiceKey.FRIENDS -> AppNavigator.push(ContactsScreen())
            ServiceKey.CHAT_BUBBLE -> AppNavigator.push(BubbleSettingScreen())
            ServiceKey.AI_ROLES -> AppNavigator.push(MyWorksScreen(showPosts = false))
            ServiceKey.NUMBER_MALL -> AppNavigator.push(NumberMallScreen())
            ServiceKey.VIP_RECHARGE -> AppNavigator.push(VipRechargeScreen())
            ServiceKey.WALLET -> AppNavigator.push(WalletScreen())
            ServiceKey.REAL_NAME_AUTH -> AppNavigator.push(RealNameAuthScreen())
            ServiceKey.HELP_CENTER -> AppNavigator.push(HelpCenterScreen())
            ServiceKey.FEEDBACK -> AppNavigator.push(FeedbackScreen())
            // Sharing hands fixed text to the platform share sheet instead of pushing a screen.
            ServiceKey.SHARE_APP -> PlatformShare.share("荟音", "快来下载荟音，和我一起聊天吧！", "https://share.example/")
        }
    }

    // The outer Box lets the sheet, picker and trim page below draw on top of the scrolling
    // column.
    Box(Modifier.fillMaxSize().background(Color(0xFFF5F6FA))) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // ── 头部：背景 + 资料 ──
            Box(
                Modifier.fillMaxWidth().height(260.dp + CARD_WRAP)
                    .clip(ProfileBackdropShape)
                    .background(Color(0xFF5B8DEF))
                    .clickable { showBgSheet = true }
            ) {
                // A video background shows its poster, because AsyncImage draws a still image.
                // With no user, or an empty URL, bg is empty.
                val bg = user?.let { if (it.bgType == "video") it.bgPoster else it.bgUrl }.orEmpty()
                if (bg.isNotEmpty()) {
                    // Drawn inside the clipped header, so the image takes the backdrop outline;
                    // when bg is empty, the plain fill stays visible.
                    AsyncImage(model = bg, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                }
                // Sits below the status-bar inset, and End arrangement pushes the three buttons to
                // the right edge.
                Row(
                    Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // The scan call is launched in the composition scope, so it is cancelled if
                    // this content leaves composition.
                    IconButton(onClick = { scope.launch { scanQrWithCamera() } }) {
                        Icon(Iconsax.Outline.ScanBarcode, contentDescription = "扫一扫", tint = Color.White)
                    }
                    IconButton(onClick = { AppNavigator.push(MyQrCodeScreen()) }) {
                        Icon(Iconsax.Outline.Barcode, contentDescription = "我的二维码", tint = Color.White)
                    }
                    IconButton(onClick = { AppNavigator.push(SettingsScreen()) }) {
                        Icon(Iconsax.Outline.Setting2, contentDescription = "设置", tint = Color.White)
                    }
                }
                // The bottom padding adds CARD_WRAP, so the row sits above the narrowed strip
                // rather than on it. The row's own clickable takes taps on it, so they open
                // personal settings instead of the background sheet.
                Row(
                    Modifier.align(Alignment.BottomStart).padding(start = 20.dp, end = 20.dp, bottom = CARD_WRAP + 20.dp)
                        .clickable { AppNavigator.push(PersonalSettingsScreen()) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows the portrait when its URL is non-empty; otherwise it shows the
                    // nickname's first character, or nothing at all with no user.
                    Box(Modifier.size(64.dp).clip(CircleShape).background(Color.White), contentAlignment = Alignment.Center) {
                        val portrait = user?.portrait.orEmpty()
                        if (portrait.isNotEmpty()) {
                            AsyncImage(model = portrait, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        } else {
                            Text(user?.nickname?.take(1).orEmpty(), color = Color(0xFF9CA3AF), fontSize = 22.sp)
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // A blank or missing nickname shows the placeholder name, and ellipsis
                        // keeps a long one on one line.
                        Text(
                            user?.nickname?.takeIf { it.isNotBlank() } ?: "用户名",
                            color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // A blank or missing userNo shows "--" after the prefix.
                        Text("ID: ${user?.userNo?.takeIf { it.isNotBlank() } ?: "--"}", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    Icon(Iconsax.Outline.Edit2, contentDescription = "编辑资料", tint = Color.White, modifier = Modifier.size(18.dp))
                }
            }

            // ── 统计 ──
            Row(
                Modifier.fillMaxWidth().padding(horizontal = STATS_SIDE_INSET).clip(RoundedCornerShape(12.dp))
                    .background(Color.White).padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Each pair is (label, value). The value is the text shown above, already
                // formatted by statsPairs.
                stats.forEach { (label, value) ->
                    Column(
                        Modifier.clickable {
                            // Navigation is chosen by matching the label text, and a label not
                            // listed here does nothing. Follow and fan lists share one screen,
                            // told apart by the argument 0 or 1.
                            when (label) {
                                "好友" -> AppNavigator.push(ContactsScreen())
                                "关注" -> AppNavigator.push(FollowerListScreen(0))
                                "粉丝" -> AppNavigator.push(FollowerListScreen(1))
                                "收藏" -> AppNavigator.push(FavoriteScreen())
                                "观看" -> AppNavigator.push(ViewHistoryScreen())
                            }
                        },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(value, color = Color(0xFF111827), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text(label, color = Color(0xFF9CA3AF), fontSize = 12.sp)
                    }
                }
            }

            // ── 服务宫格 ──
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp))
                    .background(Color.White).padding(vertical = 8.dp)
            ) {
                // Splits the cells into rows of four. For example, 11 cells give rows of 4, 4 and
                // 3.
                services.chunked(4).forEach { row ->
                    Row(Modifier.fillMaxWidth()) {
                        row.forEach { item ->
                            Column(
                                Modifier.weight(1f).clickable { openService(item.key) }.padding(vertical = 10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Icon(item.icon, contentDescription = item.label, tint = item.tint, modifier = Modifier.size(24.dp))
                                Spacer(Modifier.height(6.dp))
                                Text(item.label, color = Color(0xFF374151), fontSize = 12.sp, maxLines = 1)
                            }
                        }
                        // Pads a short last row with weighted spacers, so its cells keep a quarter
                        // width each. A row of 3 gets one spacer; a full row gets none.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }

            // ── 功能入口 ──
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
            ) {
                // My posts opens only once a user is loaded; with a null user, the tap is ignored.
                MineEntryRow("我的帖子") {
                    val me = user
                    if (me != null) AppNavigator.push(UserPostsScreen(me.userId, me.nickname))
                }
                MineEntryRow("浏览记录") { AppNavigator.push(ViewHistoryScreen()) }
                MineEntryRow("语言") { AppNavigator.push(LanguageSettingsScreen()) }
                MineEntryRow("算法备案") { AppNavigator.push(AlgorithmFilingScreen()) }
                MineEntryRow("设置") { AppNavigator.push(SettingsScreen()) }
            }
            Spacer(Modifier.height(24.dp))
        }

        // hasCustomBg checks only bgUrl. Image and video choices open the same picker; the kind of
        // media actually picked decides the path taken.
        if (showBgSheet) {
            ProfileBgSheet(
                hasCustomBg = user?.bgUrl?.isNotEmpty() == true,
                uploading = bgUploading,
                onPickImage = { showBgSheet = false; pickerVisible = true },
                onPickVideo = { showBgSheet = false; pickerVisible = true },
                onRestoreDefault = { showBgSheet = false; model.restoreDefaultBg() },
                onDismiss = { showBgSheet = false },
            )
        }

        // Always composed, with visible controlling display. The camera callbacks only close it.
        IosStyleImagePickerSheet(
            visible = pickerVisible,
            onDismiss = { pickerVisible = false },
            onCameraClick = { pickerVisible = false },
            onVideoCameraClick = { pickerVisible = false },
            onConfirm = { picked ->
                pickerVisible = false
                val first = picked.firstOrNull() ?: return@IosStyleImagePickerSheet
                if (first.mediaType == MediaType.VIDEO) trimItem = first else model.setBgFromImage(first.id)
            },
            confirmText = "确定",
            maxSelectCount = 1,
        )

        // Shown while trimItem is non-null. Cancel clears it with nothing uploaded, and Done
        // clears it and passes the chosen start time to the model.
        trimItem?.let { item ->
            BgVideoTrimPage(
                source = item.id,
                totalMs = item.durationMs,
                onCancel = { trimItem = null },
                onDone = { startMs ->
                    trimItem = null
                    model.setBgFromVideo(item, startMs)
                },
            )
        }
    }
}

/**
 * One full-width tappable row. The title's weight(1f) pushes the arrow to the right edge.
 */
@Composable
private fun MineEntryRow(title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Color(0xFF111827), fontSize = 15.sp, modifier = Modifier.weight(1f))
        Icon(Iconsax.Outline.ArrowRight2, contentDescription = null, tint = Color(0xFFC0C4CC), modifier = Modifier.size(16.dp))
    }
}
