package com.telravo.app.features.chat.emoji

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Writing state.value makes every composable that reads this state recompose with the new tab.
 */
private fun setSelectedTab(state: MutableState<TabItem>, item: TabItem) {
    state.value = item
}

private fun setSearchQuery(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Under the default structural-equality policy, assigning an item equal to the current one does
 * not trigger recomposition.
 */
private fun setSelectedEmoji(state: MutableState<EmojiItemUI>, ui: EmojiItemUI) {
    state.value = ui
}

// Restart entry points: each re-invokes its composable with the same arguments.

@Composable
private fun AddEmojiCellBody(onAddClick: () -> Unit) {
    AddEmojiCell(onAddClick)
}

@Composable
private fun EmojiCategoryGridBody(
    list: List<EmojiPackSection>,
    map: Map<String, DownloadState>,
    onSelect: (EmojiItemUI) -> Unit,
    s: String,
    modifier: Modifier
) {
    EmojiCategoryGrid(list, map, onSelect, s, modifier)
}

@Composable
private fun EmojiCategoryGridBodyCopy(
    list: List<EmojiPackSection>,
    map: Map<String, DownloadState>,
    onSelect: (EmojiItemUI) -> Unit,
    s: String,
    modifier: Modifier
) {
    EmojiCategoryGrid(list, map, onSelect, s, modifier)
}

@Composable
private fun EmojiGridBody(
    list: List<EmojiItemUI>,
    map: Map<String, DownloadState>,
    onSelect: (EmojiItemUI) -> Unit,
    s: String,
    modifier: Modifier
) {
    EmojiGrid(list, map, onSelect, s, modifier)
}

@Composable
private fun EmojiGridItemBody(
    ui: EmojiItemUI,
    state: DownloadState,
    onClick: () -> Unit,
    onAction: () -> Unit
) {
    // onClick and onAction are both () -> Unit; passing them in the wrong order would compile and
    // quietly swap their behavior.
    EmojiGridItem(ui, state, onClick, onAction)
}

@Composable
private fun EmojiPanelBody(onSelect: (EmojiItemUI) -> Unit, onDismiss: () -> Unit) {
    EmojiPanel(onSelect, onDismiss)
}

@Composable
private fun EmojiSearchBarBody(s: String, onQueryChange: (String) -> Unit, count: Int) {
    EmojiSearchBar(s, onQueryChange, count)
}

@Composable
private fun EmojiSheetContentBody(
    modifier: Modifier,
    fraction: Float,
    expanded: Boolean,
    onSelect: (EmojiItemUI) -> Unit,
    onDismiss: () -> Unit
) {
    // fraction and expanded are forwarded unchanged; no clamping happens here.
    EmojiSheetContent_EUb7tLY(modifier, fraction, expanded, onSelect, onDismiss)
}

@Composable
private fun EmojiTabBarBody(list: List<TabItem>, s: String, onSelect: (TabItem) -> Unit) {
    EmojiTabBar(list, s, onSelect)
}

@Composable
private fun LikeGridWithAddButtonBody(
    list: List<EmojiItemUI>,
    ui: EmojiItemUI,
    map: Map<String, DownloadState>,
    onSelect: (EmojiItemUI) -> Unit,
    onPreview: (EmojiItemUI) -> Unit,
    onAddClick: () -> Unit,
    modifier: Modifier
) {
    // onSelect and onPreview share one function type, so swapping them still compiles; keep the
    // order matched to LikeGridWithAddButton's parameters.
    LikeGridWithAddButton(list, ui, map, onSelect, onPreview, onAddClick, modifier)
}
