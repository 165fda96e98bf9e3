/*
 * Shows a store's published qualification details: a Voyager screen gets a per-store screen model,
 * collects its qualification, loading and error flows, and picks a loading, error, empty or
 * content view. QualificationBody fills in fallback values and stacks a header card, a card of
 * label/value rows, an optional license-image card and a notice card. Tapping a license image
 * sends its URL up through onPreview into screen-level state, which lays a full-screen preview
 * over everything until it is dismissed. The name and address given to the screen are used only
 * where the loaded data leaves them blank, while the cover always comes from the screen arguments.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.GroupBuyStoreQualification
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import io.github.rabehx.iconsax.outline.closeCircle
import io.github.rabehx.iconsax.outline.documentText
import io.github.rabehx.iconsax.outline.shieldTick
import io.github.rabehx.iconsax.outline.shop

/**
 * Only storeId is needed to load data; the other three arguments default to empty strings, and
 * QualificationBody treats blank as absent, so a caller can open the screen knowing just the id.
 */
class GroupBuyStoreQualificationScreen(
    private val storeId: String,
    private val storeName: String = "",
    private val storeCover: String = "",
    private val storeAddress: String = "",
) : Screen {
    /**
     * Collects the model's three flows as Compose state, so a new emission recomposes this tree
     * and the when block below re-picks what to show.
     */
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Adding storeId to the tag makes Voyager keep a separate screen model for each store, so
        // two instances of this screen for different stores never share qualification state.
        val screenModel = rememberScreenModel(tag = "groupbuy_qualification:$storeId") {
            GroupBuyStoreQualificationScreenModel(storeId)
        }
        val qualification by screenModel.qualification.collectAsState()
        val loading by screenModel.loading.collectAsState()
        val error by screenModel.error.collectAsState()
        // Holds the URL of the license image being previewed; null means no overlay. Setting it
        // from QualificationBody and clearing it from the preview both go through this one
        // variable.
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
                // Branch order matters: once any qualification has been loaded, neither loading
                // nor a non-blank error replaces it, so a reload keeps the old content on screen
                // instead of flashing a spinner or error.
                when {
                    loading && qualification == null ->
                        GroupBuyLoading(Modifier.weight(1f))

                    // Reached only when nothing was loaded and the error text is non-blank; the
                    // retry action calls load with force set to true.
                    error.isNotBlank() && qualification == null ->
                        GroupBuyEmptyView(
                            message = error,
                            modifier = Modifier.weight(1f),
                            icon = Iconsax.Outline.ShieldTick,
                            actionText = "重新加载",
                            onAction = { screenModel.load(force = true) },
                        )

                    // Catches both a finished load that returned nothing and data that reports
                    // isEmpty, showing the same empty message for either.
                    qualification == null || qualification?.isEmpty == true ->
                        GroupBuyEmptyView(
                            message = "商家暂未公示资质信息",
                            modifier = Modifier.weight(1f),
                            icon = Iconsax.Outline.ShieldTick,
                        )

                    else -> {
                        // qualification is a delegated property, so Kotlin cannot smart-cast it;
                        // the !! relies on the branch above, which has already taken every null
                        // case.
                        QualificationBody(
                            qualification = qualification!!,
                            fallbackStoreName = storeName,
                            storeCover = storeCover,
                            storeAddress = storeAddress,
                            onPreview = { previewImage = it },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            // Drawn after the Column inside the same Box, so the preview sits on top of the whole
            // page, top bar included.
            previewImage?.let { url ->
                QualificationImagePreview(
                    url = url,
                    onDismiss = { previewImage = null },
                )
            }
        }
    }
}

/**
 * Receives an already loaded, non-empty qualification and only arranges it; any field left blank
 * after the fallbacks is dropped by the cards below, not shown empty.
 */
@Composable
fun QualificationBody(
    qualification: GroupBuyStoreQualification,
    fallbackStoreName: String,
    storeCover: String,
    storeAddress: String,
    onPreview: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Falls through three sources before a fixed placeholder: e.g., blank merchantName and
    // storeName with fallbackStoreName "A" gives "A", and if all three are blank the literal
    // placeholder is used.
    val merchantName = qualification.merchantName.ifBlank {
        qualification.storeName.ifBlank { fallbackStoreName.ifBlank { "该商家" } }
    }
    // A blank expiry date on a verified merchant shows the long-term label; on an unverified
    // merchant it stays blank, which makes QualificationInfoCard drop that row.
    val licenseExpire = qualification.licenseExpireDate.ifBlank {
        if (qualification.verified) "长期" else ""
    }
    // The resolved address feeds both the header card and the info card's address row, so the two
    // always agree.
    val address = qualification.address.ifBlank { storeAddress }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MerchantHeaderCard(
            name = merchantName,
            address = address,
            cover = storeCover,
            verified = qualification.verified
        )
        Spacer(modifier = Modifier.height(12.dp))

        QualificationInfoCard(
            title = "主体信息",
            rows = listOf(
                "主体类型" to qualification.subjectTypeText,
                "主体名称" to qualification.companyName,
                "统一社会信用代码" to qualification.creditCode,
                "法定代表人" to qualification.legalName,
                "营业执照有效期" to licenseExpire,
                "经营地址" to address,
                "联系电话" to qualification.phone
            )
        )

        // The license card appears only when at least one image URL exists; its leading spacer
        // sits inside the same check so no gap is left when it is skipped.
        if (qualification.licenseUrl.isNotBlank() || qualification.industryLicenseUrls.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            QualificationLicenseCard(qualification, onPreview)
        }

        Spacer(modifier = Modifier.height(12.dp))
        // Always shown, even when every info row is blank; only its heading text depends on
        // verification.
        QualificationNoticeCard(qualification.verified)
        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * Shows the cover or a shop icon, the name with an optional verified pill, and the address below
 * when it is not blank.
 */
@Composable
private fun MerchantHeaderCard(name: String, address: String, cover: String, verified: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(GroupBuyColors.cardBg)
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(GroupBuyColors.tagBg),
            contentAlignment = Alignment.Center
        ) {
            // A blank cover gives the placeholder icon on the tinted background; a given cover is
            // cropped to fill the 52dp square, clipped to the box's rounded corners.
            if (cover.isNotBlank()) {
                AsyncImage(
                    model = cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    imageVector = Iconsax.Outline.shop,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = GroupBuyColors.hintText
                )
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets the name take only the width it needs, up to what
                // is left, so the pill stays right after a short name and a long name is
                // ellipsized rather than pushing the pill out.
                Text(
                    text = name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = GroupBuyColors.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                if (verified) {
                    Spacer(modifier = Modifier.width(6.dp))
                    VerifiedPill()
                }
            }
            if (address.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = address,
                    color = GroupBuyColors.subText,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun VerifiedPill() {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(GroupBuyColors.accentSoft)
            .padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Iconsax.Outline.shieldTick,
            contentDescription = null,
            modifier = Modifier.size(11.dp),
            tint = GroupBuyColors.accent
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = "平台已认证",
            color = GroupBuyColors.accent,
            fontSize = 10.sp
        )
    }
}

/**
 * Renders a titled card of label/value rows, dropping every row whose value is blank; if none
 * remain, the card draws nothing at all, title included.
 */
@Composable
private fun QualificationInfoCard(title: String, rows: List<Pair<String, String>>) {
    val visibleRows = rows.filter { it.second.isNotBlank() }
    if (visibleRows.isEmpty()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(GroupBuyColors.cardBg)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = GroupBuyColors.titleText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(6.dp))
        // A divider is drawn before every row except the first, so n visible rows get n - 1
        // dividers and there are none at the edges.
        visibleRows.forEachIndexed { index, row ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(GroupBuyColors.divider)
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 9.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The fixed 104dp label width lines up all values in one column; a long value
                // wraps within the remaining weighted space instead of shifting its label.
                Text(
                    text = row.first,
                    modifier = Modifier.width(104.dp),
                    color = GroupBuyColors.subText,
                    fontSize = 13.sp
                )
                Text(
                    text = row.second,
                    modifier = Modifier.weight(1f),
                    color = GroupBuyColors.titleText,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
            }
        }
    }
}

/**
 * Shows the business license at full width and the industry licenses in a two-column grid, each
 * image sending its own URL to onPreview.
 */
@Composable
private fun QualificationLicenseCard(
    qualification: GroupBuyStoreQualification,
    onPreview: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(GroupBuyColors.cardBg)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "证照信息",
            color = GroupBuyColors.titleText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "证照由商家上传，经平台审核后公示",
            modifier = Modifier.padding(top = 3.dp, bottom = 12.dp),
            color = GroupBuyColors.hintText,
            fontSize = 11.sp
        )
        if (qualification.licenseUrl.isNotBlank()) {
            // aspectRatio 1.55 sets height from width: e.g., a 310dp wide card content area gives
            // a 200dp tall image slot.
            LicenseImage(
                url = qualification.licenseUrl,
                description = "营业执照",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.55f),
                onClick = { onPreview(qualification.licenseUrl) }
            )
        }
        if (qualification.industryLicenseUrls.isNotEmpty()) {
            // The 10dp gap is added only when a business license was drawn above, so the
            // industry-license heading never starts with empty space.
            if (qualification.licenseUrl.isNotBlank()) {
                Spacer(modifier = Modifier.height(10.dp))
            }
            Text(
                text = "行业许可证",
                modifier = Modifier.padding(bottom = 6.dp),
                color = GroupBuyColors.subText,
                fontSize = 12.sp
            )
            // chunked(2) groups URLs into rows of two: e.g., three URLs become [a, b] and [c],
            // giving two rows with an 8dp gap between them.
            qualification.industryLicenseUrls.chunked(2).forEachIndexed { index, pair ->
                if (index > 0) Spacer(modifier = Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    pair.forEach { url ->
                        LicenseImage(
                            url = url,
                            description = "行业许可证",
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1.35f),
                            onClick = { onPreview(url) }
                        )
                    }
                    // With one image left in the final row, an equal-weight spacer fills the
                    // second column, so that image stays half width instead of stretching across
                    // the card.
                    if (pair.size == 1) Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Draws one tappable license thumbnail; the caller's modifier sets its size, and clipping comes
 * before the background and click so both follow the rounded corners.
 */
@Composable
private fun LicenseImage(
    url: String,
    description: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(GroupBuyColors.searchBg)
            .groupBuyClickable(onClick)
    ) {
        // Fit with 4dp padding keeps the whole document visible, letterboxed on the gray
        // background, unlike the header cover, which is cropped.
        AsyncImage(
            model = url,
            contentDescription = description,
            modifier = Modifier
                .fillMaxSize()
                .padding(4.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Shows a verification heading and three fixed notice lines; verified changes only the heading
 * text, not the icon or lines.
 */
@Composable
private fun QualificationNoticeCard(verified: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(GroupBuyColors.cardBg)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Iconsax.Outline.shieldTick,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = GroupBuyColors.accent
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = if (verified) "该商家资质已通过平台审核" else "资质信息由商家提供",
                color = GroupBuyColors.titleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        QualificationNoticeLine("证照信息仅用于平台审核与公示，不作其他用途")
        QualificationNoticeLine("如发现商家信息与证照不符，可在门店详情「⋯」中举报")
        QualificationNoticeLine("平台会在 1-3 个工作日内核实处理")
    }
}

/**
 * The icon is top-aligned with a 1dp nudge so it stays beside the first line when the text wraps.
 */
@Composable
private fun QualificationNoticeLine(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            imageVector = Iconsax.Outline.documentText,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(12.dp),
            tint = GroupBuyColors.hintText
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
    }
}

/**
 * Full-screen black overlay that shows one image scaled to fit; both the backdrop and the close
 * button call onDismiss, which in this screen clears previewImage and removes the overlay.
 */
@Composable
fun QualificationImagePreview(url: String, onDismiss: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .groupBuyClickable(onDismiss),
        contentAlignment = Alignment.Center
    ) {
        AsyncImage(
            model = url,
            contentDescription = "证照大图",
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            contentScale = ContentScale.Fit
        )
        // Padded below the status bar so the close button stays reachable when the overlay reaches
        // the top edge; its translucent white circle keeps it visible on the black backdrop.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(16.dp)
                .size(34.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.18f))
                .groupBuyClickable(onDismiss),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Iconsax.Outline.closeCircle,
                contentDescription = "关闭",
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }
    }
}
