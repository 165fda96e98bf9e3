/*
 * Renders a full-screen picker of share targets grouped into titled sections, with a nav bar, a
 * search field and an overlay shown while sending. ShareProductScreen only builds a
 * ShareProductScreenModel from its constructor values and hands it to ShareProductPickerBody. The
 * body reads sections, query, isLoading, isSending and sendResult from the model's flows, and
 * calls updateQuery on typing and shareTo on a row tap. Each finished send is reported through a
 * toast and onResult, and a success also closes the picker. The smaller composables below take
 * plain values and callbacks and hold no model state.
 */
package com.telravo.app.features.chat.productshare

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.contacts.widgets.ContactColors
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.SearchNormal1

/**
 * Voyager screen whose constructor values configure one picker session. payload, customSender and
 * payloadProvider go only to the screen model, which decides how they are used. onResult receives
 * each send outcome, and title fills the nav bar. Every parameter has a default, so
 * ShareProductScreen() with no arguments uses ALL and the default title.
 */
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
        // rememberScreenModel runs this factory only when no model is stored for the screen yet,
        // so the model and its state persist across recompositions and the arguments are read
        // once, at creation.
        val screenModel = rememberScreenModel {
            ShareProductScreenModel(
                payload = payload,
                customSender = customSender,
                sectionFilter = sectionFilter,
                payloadProvider = payloadProvider,
            )
        }
        // The body receives the model and a close callback instead of the navigator; here closing
        // pops this screen. sectionFilter is passed again only to pick the empty-state wording, so
        // it should match the model's filter.
        ShareProductPickerBody(
            screenModel = screenModel,
            title = title,
            onClose = { navigator.pop() },
            onResult = onResult,
            sectionFilter = sectionFilter,
        )
    }
}

// ---- Product Picker Body ----

@Composable
fun ShareProductPickerBody(
    screenModel: ShareProductScreenModel,
    title: String,
    onClose: () -> Unit,
    onResult: ((ShareProductResult) -> Unit)? = null,
    sectionFilter: ShareSectionFilter = ShareSectionFilter.ALL
) {
    // Each flow is collected into Compose state, so any emission recomposes this body; the UI only
    // reads these values and changes them through updateQuery and shareTo.
    val sections by screenModel.sections.collectAsState()
    val query by screenModel.query.collectAsState()
    val isLoading by screenModel.isLoading.collectAsState()
    val isSending by screenModel.isSending.collectAsState()
    val sendResult by screenModel.sendResult.collectAsState()
    // 发送结果处理
    LaunchedEffect(sendResult) {
        // The effect restarts whenever sendResult changes by equals. Success and Error are data
        // classes, so two results with the same name or message compare equal, and the toast fires
        // again only after the value has changed in between, for example to null and then to the
        // new result.
        when (val result = sendResult) {
            is ShareProductResult.Success -> {
                AppToast.show("已发送给 ${result.targetName}")
                onResult?.invoke(result)
                // Success closes the picker after reporting; an error only toasts and reports,
                // leaving the list open so another target can be tried.
                onClose()
            }
            is ShareProductResult.Error -> {
                AppToast.show(result.message)
                onResult?.invoke(result)
            }
            null -> {}
        }
    }

    // The Box stacks the content column and the sending overlay, and the overlay is composed last
    // so it is drawn on top. statusBarsPadding comes after background, so the background colour
    // also fills the status bar area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ShareProductColors.bg)
            .statusBarsPadding()
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            ShareProductNavBar(
                title = title,
                onBack = onClose
            )
            ShareProductSearchBar(
                query = query,
                onQueryChange = { screenModel.updateQuery(it) }
            )
            // 内容
            if (isLoading) {
                // Loading takes priority, then the empty state, then the list. Each branch uses
                // weight(1f) so it fills whatever height the nav and search bars leave.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("加载中...", color = ShareProductColors.itemSubtitle, fontSize = 14.sp)
                }
            } else if (sections.isEmpty()) {
                // The text depends on the filter and on whether the query is blank. A blank query
                // says that no friends, groups or either exist; otherwise the query is quoted
                // back, so FRIEND with query "ann" gives the not-found message containing ann. As
                // an expression, this when must cover every filter value.
                val emptyText = when (sectionFilter) {
                    ShareSectionFilter.FRIEND -> if (query.isBlank()) "暂无好友" else "没有找到「$query」相关的好友"
                    ShareSectionFilter.GROUP -> if (query.isBlank()) "暂无群聊" else "没有找到「$query」相关的群聊"
                    ShareSectionFilter.ALL -> if (query.isBlank()) "暂无好友或群聊" else "没有找到「$query」相关的好友或群聊"
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = emptyText,
                        color = ShareProductColors.emptyText,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp)
                    )
                }
            } else {
                // Sections are flattened into one lazy list, with each section emitting a header
                // item followed by its target rows.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {
                    for (section in sections) {
                        // Keys must be unique across the whole LazyColumn. Section titles must
                        // therefore differ, and each target key may appear in only one section.
                        // The header_ prefix keeps header keys apart from target keys that don't
                        // start with it.
                        item(key = "header_${section.title}") {
                            ShareProductSectionHeader(section.title)
                        }
                        // Keying rows by target.key keeps a row's state with its target when a new
                        // sections value reorders or removes targets.
                        items(section.targets, key = { it.key }) { target ->
                            ShareProductTargetItem(
                                target = target,
                                isSending = isSending,
                                onClick = { screenModel.shareTo(target) }
                            )
                        }
                    }
                }
            }
        }

        // 发送中覆盖层
        if (isSending) {
            // Shown for as long as isSending is true. Taps are blocked separately, because each
            // row's clickable is disabled while sending.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(ShareProductColors.loadingOverlay),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "发送中...",
                    color = ShareProductColors.itemName,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

// ---- 导航栏 ----

@Composable
private fun ShareProductNavBar(title: String, onBack: () -> Unit) {
    // A fixed 52dp bar laid out as back button, title and spacer. The 4dp side padding plus two
    // 44dp slots leave the title the full width minus 96dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A remembered interaction source with indication null removes the press ripple while
        // keeping the icon clickable.
        val backInteraction = remember { MutableInteractionSource() }
        // clickable comes before padding, so the whole 44dp box is the touch target while the
        // glyph is drawn in the inner 20dp (44 minus 2×12).
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft2,
            contentDescription = "返回",
            tint = ShareProductColors.navIcon,
            modifier = Modifier
                .size(44.dp)
                .clickable(interactionSource = backInteraction, indication = null, onClick = onBack)
                .padding(12.dp)
        )
        Text(
            text = title,
            color = ShareProductColors.navTitle,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f)
        )
        // 占位，保持居中
        Spacer(modifier = Modifier.width(44.dp))
    }

    // This divider is a second top-level child of the composable, so it lands under the bar only
    // because the caller places both inside a Column.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(ShareProductColors.divider)
    )
}

// ---- 搜索栏 ----

@Composable
private fun ShareProductSearchBar(
    query: String,
    onQueryChange: (String) -> Unit
) {
    // Remembered so one brush instance is reused instead of allocating a new one on every
    // recomposition.
    val cursorBrush = remember { SolidColor(ShareProductColors.searchCursor) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // clip runs before background so the fill takes the 12dp rounded shape; the inner 12dp
        // padding keeps the icon and text off the rounded ends.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(ShareProductColors.searchBg)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Iconsax.Outline.SearchNormal1,
                contentDescription = "搜索",
                tint = ShareProductColors.searchIcon,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(8.dp))
            Box(modifier = Modifier.weight(1f)) {
                // The hint shares a Box with the field and is shown only while the query is empty,
                // so it sits behind the cursor and disappears with the first typed character.
                if (query.isEmpty()) {
                    Text(
                        "搜索好友、群聊或最近聊天",
                        color = ShareProductColors.searchPlaceholder,
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                        maxLines = 1
                    )
                }
                // The field is controlled. It shows query, which comes from the screen model, so
                // typed text appears only after onQueryChange updates that flow and the body
                // recomposes.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                    singleLine = true,
                    textStyle = TextStyle(
                        color = ShareProductColors.itemName,
                        fontSize = 13.sp,
                        lineHeight = 17.sp
                    ),
                    cursorBrush = cursorBrush,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
                )
            }
            // The clear button appears only for a non-empty query. It sends an empty string
            // through the same callback, which also brings the hint back.
            if (query.isNotEmpty()) {
                Spacer(Modifier.width(6.dp))
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .clip(CircleShape)
                        .background(ShareProductColors.clearBg)
                        .clickable { onQueryChange("") },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Iconsax.Outline.CloseCircle,
                        contentDescription = "清除",
                        tint = Color.White,
                        modifier = Modifier.size(11.dp)
                    )
                }
            }
        }
    }
}

// ---- Section Header ----

@Composable
private fun ShareProductSectionHeader(title: String) {
    Text(
        text = title,
        color = ShareProductColors.sectionTitle,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 16.dp, end = 0.dp, top = 14.dp, bottom = 8.dp)
    )
}

// ---- 目标项 ----

@Composable
internal fun ShareProductTargetItem(
    target: ShareTarget,
    isSending: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Disabled while isSending is true, so a row cannot start a second shareTo while the model
    // reports a send in progress.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = !isSending,
                onClick = onClick
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 头像 46dp
        Box(modifier = Modifier.size(46.dp)) {
            // A non-blank faceURL is loaded and cropped into the 46dp rounded square; otherwise a
            // gradient tile with one character takes its place.
            if (target.faceURL.isNotBlank()) {
                AsyncImage(
                    model = target.faceURL,
                    contentDescription = target.showName,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(8.dp))
                )
            } else {
                // Both gradient colours come from ContactColors.avatarGradientFor, given showName.
                val (gradStart, gradEnd) = ContactColors.avatarGradientFor(target.showName)
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            Brush.linearGradient(
                                colors = listOf(gradStart, gradEnd)
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Groups always show the same fixed character; others show the first character
                    // of showName, and an empty showName leaves the tile without text.
                    val initial = if (target.isGroup) "群" else target.showName.take(1)
                    Text(
                        text = initial,
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // 文本
        Column(modifier = Modifier.weight(1f)) {
            Text(
                target.showName,
                color = ShareProductColors.itemName,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The 2dp spacer is inside the check, so a blank subtitle leaves the name alone with
            // no extra gap.
            if (target.subtitle.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    target.subtitle,
                    color = ShareProductColors.itemSubtitle,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The trailing text and its 8dp gap are both skipped when trailing is blank.
        if (target.trailing.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            Text(target.trailing, color = ShareProductColors.itemSubtitle, fontSize = 11.sp)
        }
    }
}
