/*
 * Renders a Voyager screen that creates or edits one shipping address. A screen model supplies the
 * existing address and the loading, saving and saved flags, while the form values live in local
 * Compose state. When the existing address arrives, it is copied into that state once. The user
 * then edits text fields and picks province, city and district in a bottom sheet, whose options
 * come from ChinaRegions plus any current value not found there. Pressing save checks the fields
 * in a fixed order and either shows a toast for the first gap or hands every value to model.save;
 * a true saved flag then pops the screen.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.util.ChinaRegions
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.clickableNoRipple
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowRight2

/**
 * A null or non-positive addressId means a new address is being created; any positive id is loaded
 * and edited.
 */
data class ShopAddressEditScreen(val addressId: Long? = null) : Screen {
    @Composable
    override fun Content() {
        // The tag keys the model by address, so each id gets its own model; null and 0 both
        // produce the tag "addressEdit:0" and therefore share one model.
        val model = rememberScreenModel(tag = "addressEdit:${addressId ?: 0}") {
            ShopAddressEditScreenModel(addressId)
        }
        // These four flows drive the screen: existing seeds the form, isLoading swaps the form for
        // a spinner, isSaving changes the button text and colour, and saved triggers closing.
        val existing by model.existing.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isSaving by model.isSaving.collectAsState()
        val saved by model.saved.collectAsState()

        val navigator = LocalNavigator.currentOrThrow
        val focusManager = LocalFocusManager.current
        // Uses the same null-or-non-positive rule as the model key, so an id of 0 or -1 also shows
        // the create title.
        val isCreate = (addressId == null || addressId <= 0)

        // Form values are held here rather than in the model and reach it only through model.save,
        // after the save button's checks pass.
        var consignee by remember { mutableStateOf("") }
        var phone by remember { mutableStateOf("") }
        var province by remember { mutableStateOf("") }
        var city by remember { mutableStateOf("") }
        var district by remember { mutableStateOf("") }
        var detail by remember { mutableStateOf("") }
        var postcode by remember { mutableStateOf("") }
        var isDefault by remember { mutableStateOf(false) }
        // Set after the first copy from existing, so a later re-emission of existing cannot
        // overwrite what the user has typed since.
        var initialized by remember { mutableStateOf(false) }

        /**
         * 区域选择器当前打开的级别：null=关着；PROVINCE/CITY/DISTRICT=打开对应那一级。
         * 三级都走 RegionPickerSheet。
         */
        var pickingLevel by remember { mutableStateOf<RegionLevel?>(null) }
        /** 用户是否在选择器里选过省/市/区；选过之后才提示地区没选全。 */
        var regionAttempted by remember { mutableStateOf(false) }

        // 编辑态：existing 一到位就填表单（只填一次，避免回写用户输入）
        LaunchedEffect(existing) {
            // Copies the delegated state into a local so the null check can smart-cast; delegated
            // properties cannot be smart-cast directly.
            val a = existing
            if (a != null && !initialized) {
                consignee = a.receiverName
                phone = a.receiverPhone
                province = a.province
                city = a.city
                // A null district or postal code becomes an empty string, which the form treats as
                // unset; isDefault arrives as an Int, and only 1 counts as default.
                district = a.district ?: ""
                detail = a.detail
                postcode = a.postalCode ?: ""
                isDefault = a.isDefault == 1
                initialized = true
            }
        }

        // 保存成功 → 关掉本页
        LaunchedEffect(saved) {
            // Runs whenever saved changes; only a true value closes the page, so the initial false
            // does nothing.
            if (saved) navigator.pop()
        }

        // Requires exactly 11 digits and is recomputed on every recomposition; with the field's
        // digit filter and 11-character cap, the only way to fail is a shorter entry, such as 10
        // digits.
        val phoneValid = PhoneRegex.matches(phone)

        // 省：内置数据里的全部省份。
        val pickerProvinces = regionOptions(ChinaRegions.provinces, province)
        // 市：随当前省变化。
        val pickerCities = regionOptions(ChinaRegions.citiesOf(province), city)
        // 区：随当前省、市变化。
        val pickerDistricts = regionOptions(ChinaRegions.districtsOf(province, city), district)
        // 当前值在内置数据里对不上时的遗留写法。
        val legacyProvince = legacyValueOf(province, ChinaRegions.provinces)
        // regionOptions appends a current value that is missing from the official list, and
        // legacyValueOf returns that same value, otherwise an empty string. For example, official
        // [A, B] with city X gives options [A, B, X] and legacy X, while city A gives [A, B] and
        // no legacy value. This keeps a free-typed historical value selectable and marked in the
        // sheet.
        val legacyCity = legacyValueOf(city, ChinaRegions.citiesOf(province))
        val legacyDistrict = legacyValueOf(district, ChinaRegions.districtsOf(province, city))
        // 选了省却缺市，或有可选的区却没选区。
        val regionIncomplete = province.isNotBlank() &&
                (city.isBlank() || (district.isBlank() && pickerDistricts.isNotEmpty()))
        // regionIncomplete alone never blocks saving; it counts only after the user has picked
        // something in the sheet, so an address loaded with a partial region can be saved
        // unchanged. Example: province set and city empty is incomplete, while city set, district
        // empty and a city with no official districts is complete.
        val regionMissing = regionAttempted && regionIncomplete
        // canSave only chooses the button colour; the click handler runs its own checks, so the
        // button stays tappable when this is false, and the postcode plays no part.
        val canSave = !isSaving && consignee.isNotBlank() && phoneValid && detail.isNotBlank() && !regionMissing

        Box(modifier = Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                ShopTopBar(
                    title = if (isCreate) "新增收货地址" else "编辑收货地址",
                    onBack = { navigator.pop() },
                )

                // While loading, return@Column leaves the outer Column right after the top bar, so
                // neither the form nor the save bar is drawn; the picker block below sits outside
                // that Column and is still evaluated.
                if (isLoading) {
                    ShopLoading(modifier = Modifier.weight(1f))
                    return@Column
                }

                // weight(1f) gives the scrolling form all the height left between the top bar and
                // the save bar, keeping the save bar pinned at the bottom.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .clearFocusOnTap(focusManager),
                ) {
                    Spacer(Modifier.height(8.dp))

                    // ===== 表单卡片：收货人 / 手机号 / 省 / 市 / 区 / 详细地址 / 邮编 =====
                    Column(modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg)) {
                        // Capped at 20 characters by ShopFormField, which drops any edit that
                        // would exceed the cap instead of trimming it.
                        ShopFormField(
                            label = "收货人",
                            value = consignee,
                            onValueChange = { consignee = it },
                            placeholder = "请填写收货人姓名",
                            maxLength = 20,
                        )
                        // Non-digits are stripped before the length check, so text pasted with
                        // separators can still fit the 11-character cap; the hint appears only
                        // once something is typed and it is not yet a full 11 digits.
                        ShopFormField(
                            label = "手机号",
                            value = phone,
                            onValueChange = { phone = it },
                            placeholder = "请填写 11 位手机号",
                            maxLength = 11,
                            keyboardType = KeyboardType.Phone,
                            filter = { it.filter { ch -> ch.isDigit() } },
                            invalidHint = if (phone.isNotEmpty() && !phoneValid) "手机号应为 11 位数字" else null,
                        )
                        // The province selector always opens the sheet; the city and district
                        // selectors below refuse to open until their parent levels are filled and
                        // show a toast instead.
                        ShopFormSelector(
                            label = "省",
                            value = province,
                            placeholder = "请选择省份",
                            onClick = { pickingLevel = RegionLevel.PROVINCE },
                        )
                        ShopFormSelector(
                            label = "市",
                            value = city,
                            placeholder = "请选择城市",
                            onClick = {
                                if (province.isBlank()) {
                                    AppToast.show("请先选择省份")
                                } else {
                                    pickingLevel = RegionLevel.CITY
                                }
                            },
                        )
                        // Province is checked before city, so the toast names the highest level
                        // that is still missing.
                        ShopFormSelector(
                            label = "区",
                            value = district,
                            placeholder = "请选择区 / 县",
                            onClick = {
                                if (province.isBlank()) {
                                    AppToast.show("请先选择省份")
                                } else if (city.isBlank()) {
                                    AppToast.show("请先选择城市")
                                } else {
                                    pickingLevel = RegionLevel.DISTRICT
                                }
                            },
                        )
                        // The required hint shows whenever detail is empty, including on a fresh
                        // form; a value of only spaces hides the hint but still fails the save
                        // check, which uses isBlank.
                        ShopFormField(
                            label = "详细地址",
                            value = detail,
                            onValueChange = { detail = it },
                            placeholder = "街道、门牌号、楼层等",
                            maxLength = 120,
                            maxLines = 3,
                            invalidHint = if (detail.isEmpty()) "详细地址必填" else null,
                        )
                        // Optional and not checked on save; only digits are kept, and at most 6
                        // are accepted.
                        ShopFormField(
                            label = "邮政编码",
                            value = postcode,
                            onValueChange = { postcode = it },
                            placeholder = "选填",
                            maxLength = 6,
                            keyboardType = KeyboardType.Number,
                            filter = { it.filter { ch -> ch.isDigit() } },
                        )
                    }

                    Spacer(Modifier.height(8.dp))

                    // ===== 设为默认地址 =====
                    Row(
                        modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg).padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("设为默认地址", fontSize = 14.sp, color = ShopColors.titleText)
                            Spacer(Modifier.height(2.dp))
                            Text("下单时会默认使用这条地址", fontSize = 11.sp, color = ShopColors.hintText)
                        }
                        // Flips only the local flag; the choice reaches the model solely as the
                        // isDefault argument of model.save.
                        ShopCheckBox(
                            checked = isDefault,
                            onToggle = { isDefault = !isDefault },
                        )
                    }

                    Spacer(Modifier.height(24.dp))
                }

                // ===== 保存（一直可点；缺什么保存时才弹提示） =====
                Column(modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg)) {
                    // A 0.5 dp rule separating the pinned save bar from the scrolling form above
                    // it.
                    Box(
                        modifier = Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider),
                    )
                    // navigationBarsPadding lifts the 44 dp button above the system navigation bar
                    // before the inner padding is applied.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(horizontal = 14.dp, vertical = 10.dp)
                            .height(44.dp)
                            .background(
                                if (canSave) ShopColors.accent else ShopColors.starEmpty,
                                RoundedCornerShape(22.dp),
                            )
                            .clickableNoRipple {
                                // The checks run in this order and stop at the first failure, so
                                // each tap shows at most one toast. The region check uses
                                // regionMissing: its message asks for the city when city is blank,
                                // otherwise for the district. When every check passes, all fields,
                                // including an empty district or postcode, are passed to
                                // model.save as strings.
                                when {
                                    consignee.isBlank() -> AppToast.show("请填写收货人")
                                    !phoneValid -> AppToast.show("请填写 11 位手机号")
                                    regionMissing ->
                                        AppToast.show(if (city.isBlank()) "请选择所在城市" else "请选择所在区 / 县")
                                    detail.isBlank() -> AppToast.show("请填写详细地址")
                                    else -> model.save(
                                        receiverName = consignee,
                                        receiverPhone = phone,
                                        province = province,
                                        city = city,
                                        district = district,
                                        detail = detail,
                                        postalCode = postcode,
                                        isDefault = isDefault,
                                    )
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label switches to the saving text while isSaving is true.
                        Text(
                            text = if (isSaving) "保存中…" else "保存",
                            fontSize = 16.sp,
                            color = Color.White,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }

            // ===== 省 / 市 / 区 选择面板 =====
            when (pickingLevel) {
                // pickingLevel selects at most one sheet to show; each sheet's onDismiss resets it
                // to null, which removes the sheet from composition.
                RegionLevel.PROVINCE -> RegionPickerSheet(
                    title = "选择省份",
                    options = pickerProvinces,
                    selected = province,
                    legacyValue = legacyProvince,
                    emptyHint = "内置的行政区划数据里没有省份可选，请反馈给我们。",
                    onPick = { picked ->
                        // 真正改了省才清下级
                        if (picked != province) {
                            // Any pick, changed or not, sets regionAttempted, which turns on the
                            // incomplete-region check. For example, switching to a different
                            // province empties city, and save then asks for a city.
                            province = picked
                            city = ""
                            district = ""
                        }
                        regionAttempted = true
                    },
                    onDismiss = { pickingLevel = null },
                )
                RegionLevel.CITY -> RegionPickerSheet(
                    title = "选择城市",
                    options = pickerCities,
                    selected = city,
                    legacyValue = legacyCity,
                    emptyHint = "当前省份不在标准行政区划里，查不到它下面的城市。请先在上一栏把省份改成标准写法。",
                    onPick = { picked ->
                        if (picked != city) {
                            // A new city clears only the district; the province is kept.
                            city = picked
                            district = ""
                        }
                        regionAttempted = true
                    },
                    onDismiss = { pickingLevel = null },
                )
                // District is the last level, so the pick is stored directly with nothing below it
                // to clear.
                RegionLevel.DISTRICT -> RegionPickerSheet(
                    title = "选择区 / 县",
                    options = pickerDistricts,
                    selected = district,
                    legacyValue = legacyDistrict,
                    emptyHint = "这个城市没有可选的区 / 县，直接填详细地址即可。",
                    onPick = { picked ->
                        district = picked
                        regionAttempted = true
                    },
                    onDismiss = { pickingLevel = null },
                )
                // With no level chosen, no sheet is composed.
                null -> Unit
            }
        }
    }
}

// 顶层 composable：表单编辑区 + 行政区划选择 sheet

private val PhoneRegex = Regex("^\\d{11}$")

/**
 * Draws one labelled text-input row with an optional hint and a divider. Each edit passes through
 * filter first and then the length cap; a filtered result longer than maxLength is dropped whole,
 * leaving the old value. Example with maxLength 11 and the digit filter: pasting "123-4567-8901"
 * becomes "12345678901" and is accepted, while twelve digits are ignored.
 */
@Composable
private fun ShopFormField(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    maxLength: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    maxLines: Int = 1,
    filter: ((String) -> String)? = null,
    invalidHint: String? = null,
    showDivider: Boolean = true
) {
    Column(Modifier.fillMaxWidth()) {
        // Multi-line fields align to the top and nudge the label down 2 dp; single-line fields
        // centre vertically.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = if (maxLines > 1) Alignment.Top else Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = ShopColors.titleText,
                fontSize = 14.sp,
                modifier = Modifier.width(72.dp).padding(top = if (maxLines > 1) 2.dp else 0.dp)
            )
            Spacer(Modifier.width(8.dp))
            BasicTextField(
                value = value,
                onValueChange = { newValue ->
                    val filtered = filter?.invoke(newValue) ?: newValue
                    if (filtered.length <= maxLength) onValueChange(filtered)
                },
                modifier = Modifier.weight(1f).registerImeTapRegion(),
                textStyle = TextStyle(color = ShopColors.titleText, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                singleLine = maxLines <= 1,
                maxLines = maxLines,
                cursorBrush = SolidColor(ShopColors.accent),
                decorationBox = { inner ->
                    if (value.isEmpty()) {
                        // The placeholder is drawn under the inner field only while the value is
                        // empty and disappears with the first character.
                        Text(placeholder, color = ShopColors.hintText, fontSize = 14.sp)
                    }
                    inner()
                }
            )
        }
        if (invalidHint != null) {
            // The 94 dp start inset equals the 14 dp row padding plus the 72 dp label and the 8 dp
            // spacer, so the hint lines up under the input text.
            Text(
                invalidHint,
                color = ShopColors.accent,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 94.dp, end = 14.dp, bottom = 8.dp)
            )
        }
        if (showDivider) {
            // The divider is inset 14 dp from the start to line up with the row's content.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp)
                    .height(0.5.dp)
                    .background(ShopColors.divider)
            )
        }
    }
}

/**
 * A tappable row laid out like ShopFormField that shows the value, or the placeholder in hint
 * colour when the value is blank, followed by an arrow. The click modifier is applied before the
 * padding, so the whole padded row is the tap target.
 */
@Composable
internal fun ShopFormSelector(
    label: String,
    value: String,
    placeholder: String,
    onClick: () -> Unit,
    showDivider: Boolean = true
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickableNoRipple(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = ShopColors.titleText,
                fontSize = 14.sp,
                modifier = Modifier.width(72.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = value.ifBlank { placeholder },
                color = if (value.isBlank()) ShopColors.hintText else ShopColors.titleText,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f)
            )
            Icon(
                Iconsax.Outline.ArrowRight2,
                contentDescription = null,
                tint = ShopColors.hintText,
                modifier = Modifier.size(16.dp)
            )
        }
        if (showDivider) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp)
                    .height(0.5.dp)
                    .background(ShopColors.divider)
            )
        }
    }
}

/**
 * Lists options in a bottom sheet, and tapping one calls onPick with it, then the sheet's dismiss
 * lambda. The row equal to selected is highlighted with a tick, and the row equal to legacyValue
 * carries a historical-value note.
 */
@Composable
internal fun RegionPickerSheet(
    title: String,
    options: List<String>,
    selected: String,
    /** 历史自由填写值（不在官方行政区划里）；与某个选项相同时在该行给出提示。 */
    legacyValue: String,
    emptyHint: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Height is capped at 420 dp with vertical scrolling, so a long list such as all provinces
    // scrolls inside the sheet.
    AppBottomSheet(title = title, onDismiss = onDismiss) { dismiss ->
        Column(
            modifier = Modifier.fillMaxWidth()
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 4.dp)
        ) {
            // With no options, only emptyHint is shown, because the loop below draws nothing; each
            // level passes its own hint text.
            if (options.isEmpty()) {
                Text(
                    emptyHint,
                    color = ShopColors.hintText,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(vertical = 20.dp)
                )
            }
            options.forEach { option ->
                val isSelected = option == selected
                // onPick runs before dismiss, so the caller's state is already updated when the
                // sheet starts closing; clickable comes before the inner padding, so the whole
                // rounded row responds to taps.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(
                            if (isSelected) ShopColors.accentSoft else ShopColors.cardBg,
                            RoundedCornerShape(10.dp)
                        )
                        .clickableNoRipple(
                            onClick = {
                                onPick(option)
                                dismiss()
                            }
                        )
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            option,
                            color = ShopColors.titleText,
                            fontSize = 15.sp,
                            fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
                        )
                        // Matching is by exact string equality, so only the row that came from the
                        // merged legacy value gets the note.
                        if (option == legacyValue) {
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "历史填写值，不在标准行政区划里；保留它不影响下单",
                                color = ShopColors.hintText,
                                fontSize = 11.sp
                            )
                        }
                    }
                    if (isSelected) Text("✓", color = ShopColors.accent, fontSize = 15.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * 选项列表的合并：官方选项 + 当前选中的历史自由填写值（不在标准列表里时挂到列表末尾，
 * 让用户选中它而不是被强制换成别的值）。
 */
internal fun regionOptions(official: List<String>, current: String): List<String> =
    if (current.isNotBlank() && current !in official) official + current else official

/** 当前值是历史自由填写值时返回它（用于给选择行打「历史」提示），否则返回空字符串。 */
internal fun legacyValueOf(current: String, official: List<String>): String =
    if (current.isNotBlank() && current !in official) current else ""
