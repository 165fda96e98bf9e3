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

data class ShopAddressEditScreen(val addressId: Long? = null) : Screen {
    @Composable
    override fun Content() {
        // The tag is keyed by address id, so each address gets its own model. A null id and an id
        // of 0 share the same tag, and both are create mode below.
        val model = rememberScreenModel(tag = "addressEdit:${addressId ?: 0}") {
            ShopAddressEditScreenModel(addressId)
        }
        val existing by model.existing.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isSaving by model.isSaving.collectAsState()
        val saved by model.saved.collectAsState()

        val navigator = LocalNavigator.currentOrThrow
        val focusManager = LocalFocusManager.current
        // Any id that is not positive is treated as creating a new address, not only null.
        val isCreate = (addressId == null || addressId <= 0)

        var consignee by remember { mutableStateOf("") }
        var phone by remember { mutableStateOf("") }
        var province by remember { mutableStateOf("") }
        var city by remember { mutableStateOf("") }
        var district by remember { mutableStateOf("") }
        var detail by remember { mutableStateOf("") }
        var postcode by remember { mutableStateOf("") }
        var isDefault by remember { mutableStateOf(false) }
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
            val a = existing
            // The initialized flag makes the form fill only once. A later emission of existing
            // would otherwise overwrite what the user has typed since.
            if (a != null && !initialized) {
                consignee = a.consigneeName
                phone = a.mobile
                province = a.province
                city = a.city
                // Null district and postcode become empty strings so every field holds a non-null
                // string.
                district = a.district ?: ""
                detail = a.detail
                postcode = a.postcode ?: ""
                isDefault = a.isDefault
                initialized = true
            }
        }

        // 保存成功 → 关掉本页
        LaunchedEffect(saved) {
            // The screen pops as soon as saved turns true.
            if (saved) navigator.pop()
        }

        val phoneValid = PhoneRegex.matches(phone)

        // 省：内置数据里的全部省份。
        val pickerProvinces = regionOptions(ChinaRegions.provinces, province)
        // 市：随当前省变化。
        val pickerCities = regionOptions(ChinaRegions.citiesOf(province), city)
        // 区：随当前省、市变化。
        val pickerDistricts = regionOptions(ChinaRegions.districtsOf(province, city), district)
        // 当前值在内置数据里对不上时的遗留写法。
        val legacyProvince = legacyValueOf(province, ChinaRegions.provinces)
        // Cities and districts are checked against the lists for the current province and city,
        // not against all regions.
        val legacyCity = legacyValueOf(city, ChinaRegions.citiesOf(province))
        val legacyDistrict = legacyValueOf(district, ChinaRegions.districtsOf(province, city))
        // 选了省却缺市，或有可选的区却没选区。
        val regionIncomplete = province.isNotBlank() &&
                (city.isBlank() || (district.isBlank() && pickerDistricts.isNotEmpty()))
        // This only blocks saving after the user has picked something in the region sheet. An
        // address loaded with an incomplete region saves unchanged until the region is touched.
        val regionMissing = regionAttempted && regionIncomplete
        // A save in progress only greys the button here; the click handler does not check
        // isSaving.
        val canSave = !isSaving && consignee.isNotBlank() && phoneValid && detail.isNotBlank() && !regionMissing

        Box(modifier = Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                ShopTopBar(
                    title = if (isCreate) "新增收货地址" else "编辑收货地址",
                    onBack = { navigator.pop() },
                )

                if (isLoading) {
                    ShopLoading(modifier = Modifier.weight(1f))
                    // While loading, the rest of this column is skipped, including the save bar.
                    // The effects above are already registered and still run.
                    return@Column
                }

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .clearFocusOnTap(focusManager),
                ) {
                    Spacer(Modifier.height(8.dp))

                    // ===== 表单卡片：收货人 / 手机号 / 省 / 市 / 区 / 详细地址 / 邮编 =====
                    Column(modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg)) {
                        ShopFormField(
                            label = "收货人",
                            value = consignee,
                            onValueChange = { consignee = it },
                            placeholder = "请填写收货人姓名",
                            maxLength = 20,
                        )
                        // The transform keeps only digits, so pasted separators such as dashes or
                        // spaces are dropped.
                        ShopFormField(
                            label = "手机号",
                            value = phone,
                            onValueChange = { phone = it },
                            placeholder = "请填写 11 位手机号",
                            maxLength = 11,
                            keyboardType = KeyboardType.Phone,
                            transform = { it.filter { ch -> ch.isDigit() } },
                            error = if (phone.isNotEmpty() && !phoneValid) "手机号应为 11 位数字" else null,
                        )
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
                        ShopFormField(
                            label = "详细地址",
                            value = detail,
                            onValueChange = { detail = it },
                            placeholder = "街道、门牌号、楼层等",
                            maxLength = 120,
                            minLines = 3,
                            error = if (detail.isEmpty()) "详细地址必填" else null,
                        )
                        // Postcode is optional and also keeps only digits. It is passed to save as
                        // an empty string when left blank.
                        ShopFormField(
                            label = "邮政编码",
                            value = postcode,
                            onValueChange = { postcode = it },
                            placeholder = "选填",
                            maxLength = 6,
                            keyboardType = KeyboardType.Number,
                            transform = { it.filter { ch -> ch.isDigit() } },
                            required = false,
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
                        ShopCheckBox(
                            checked = isDefault,
                            onClick = { isDefault = !isDefault },
                        )
                    }

                    Spacer(Modifier.height(24.dp))
                }

                // ===== 保存（一直可点；缺什么保存时才弹提示） =====
                Column(modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg)) {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider),
                    )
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
                                // The checks run in form order and only the first failure is
                                // shown. The button stays clickable even when canSave is false;
                                // canSave only picks its colour.
                                when {
                                    consignee.isBlank() -> AppToast.show("请填写收货人")
                                    !phoneValid -> AppToast.show("请填写 11 位手机号")
                                    // When the region is missing, a blank city is reported first;
                                    // otherwise the missing district is reported.
                                    regionMissing ->
                                        AppToast.show(if (city.isBlank()) "请选择所在城市" else "请选择所在区 / 县")
                                    // This rejects whitespace-only text, which the field's own
                                    // error (it tests only for empty) lets through.
                                    detail.isBlank() -> AppToast.show("请填写详细地址")
                                    else -> model.save(
                                        consigneeName = consignee,
                                        mobile = phone,
                                        province = province,
                                        city = city,
                                        district = district,
                                        detail = detail,
                                        postcode = postcode,
                                        isDefault = isDefault,
                                    )
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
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
                // The sheet is drawn after the main column inside the same Box, so it sits on top
                // of the form. Only one level is open at a time.
                RegionLevel.PROVINCE -> RegionPickerSheet(
                    title = "选择省份",
                    options = pickerProvinces,
                    selected = province,
                    legacyValue = legacyProvince,
                    emptyHint = "内置的行政区划数据里没有省份可选，请反馈给我们。",
                    onPick = { picked ->
                        // 真正改了省才清下级
                        if (picked != province) {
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
                            city = picked
                            district = ""
                        }
                        regionAttempted = true
                    },
                    onDismiss = { pickingLevel = null },
                )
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
                null -> Unit
            }
        }
    }
}
