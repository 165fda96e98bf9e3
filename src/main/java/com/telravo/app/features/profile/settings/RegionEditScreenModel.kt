/*
 * Holds the state for editing a user's province and city. A fixed province list and per-province
 * city lists supply the choices, and the cached local user supplies the starting selection. The
 * stored province is turned into a short key, and the stored city is kept only if it is in that
 * province's list; otherwise it is left blank. Choosing a province resets the city. Saving sends
 * both values to the API, reloads the user, posts a profile-updated event and shows a toast, and a
 * saving flag blocks a second save while one is running.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MineApi
import com.telravo.app.api.model.LocalUser
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RegionEditScreenModel : ScreenModel {

    internal val provinces = listOf(
        "北京", "上海", "天津", "重庆", "广东", "浙江", "江苏", "山东",
        "福建", "四川", "湖北", "湖南", "河南", "河北", "安徽", "辽宁",
        "陕西", "江西", "广西", "云南", "贵州", "山西", "吉林", "黑龙江",
        "甘肃", "海南", "内蒙古", "新疆", "宁夏", "青海", "西藏",
        "香港", "澳门", "台湾"
    )

    /**
     * Keys must match entries in provinces exactly, because citiesFor looks provinces up here and
     * returns an empty list for any name without a key.
     */
    private val cityMap = mapOf(
        "北京" to listOf("东城区", "西城区", "朝阳区", "丰台区", "石景山区", "海淀区", "通州区", "昌平区", "大兴区", "顺义区"),
        "上海" to listOf("黄浦区", "徐汇区", "长宁区", "静安区", "普陀区", "虹口区", "杨浦区", "浦东新区", "闵行区", "宝山区"),
        "天津" to listOf("和平区", "河东区", "河西区", "南开区", "河北区", "红桥区", "滨海新区", "西青区"),
        "重庆" to listOf("渝中区", "江北区", "南岸区", "九龙坡区", "沙坪坝区", "大渡口区", "巴南区", "渝北区"),
        "广东" to listOf("广州", "深圳", "东莞", "佛山", "珠海", "中山", "惠州", "汕头", "江门", "湛江"),
        "浙江" to listOf("杭州", "宁波", "温州", "嘉兴", "湖州", "绍兴", "金华", "台州", "丽水"),
        "江苏" to listOf("南京", "苏州", "无锡", "常州", "南通", "徐州", "扬州", "镇江", "泰州"),
        "山东" to listOf("济南", "青岛", "烟台", "威海", "潍坊", "临沂", "淄博", "济宁", "日照"),
        "福建" to listOf("福州", "厦门", "泉州", "漳州", "莆田", "龙岩", "三明", "南平"),
        "四川" to listOf("成都", "绵阳", "德阳", "宜宾", "南充", "泸州", "达州", "乐山"),
        "湖北" to listOf("武汉", "宜昌", "襄阳", "荆州", "黄冈", "十堰", "孝感", "鄂州"),
        "湖南" to listOf("长沙", "株洲", "湘潭", "衡阳", "岳阳", "常德", "郴州", "益阳"),
        "河南" to listOf("郑州", "洛阳", "开封", "南阳", "许昌", "新乡", "安阳", "信阳"),
        "河北" to listOf("石家庄", "唐山", "保定", "邯郸", "廊坊", "沧州", "秦皇岛", "邢台"),
        "安徽" to listOf("合肥", "芜湖", "蚌埠", "马鞍山", "安庆", "黄山", "阜阳", "滁州"),
        "辽宁" to listOf("沈阳", "大连", "鞍山", "抚顺", "本溪", "丹东", "锦州", "营口"),
        "陕西" to listOf("西安", "咸阳", "宝鸡", "渭南", "延安", "汉中", "榆林", "安康"),
        "江西" to listOf("南昌", "九江", "景德镇", "赣州", "宜春", "吉安", "上饶", "抚州"),
        "广西" to listOf("南宁", "柳州", "桂林", "玉林", "北海", "梧州", "防城港", "百色"),
        "云南" to listOf("昆明", "曲靖", "玉溪", "大理", "丽江", "西双版纳", "保山", "昭通"),
        "贵州" to listOf("贵阳", "遵义", "六盘水", "安顺", "毕节", "铜仁", "黔东南", "黔南"),
        "山西" to listOf("太原", "大同", "阳泉", "长治", "晋城", "运城", "临汾", "晋中"),
        "吉林" to listOf("长春", "吉林", "四平", "辽源", "通化", "白山", "松原", "延边"),
        "黑龙江" to listOf("哈尔滨", "齐齐哈尔", "牡丹江", "佳木斯", "大庆", "绥化", "黑河"),
        "甘肃" to listOf("兰州", "天水", "白银", "武威", "张掖", "酒泉", "庆阳", "陇南"),
        "海南" to listOf("海口", "三亚", "儋州", "三沙"),
        "内蒙古" to listOf("呼和浩特", "包头", "鄂尔多斯", "赤峰", "通辽", "呼伦贝尔", "乌兰察布"),
        "新疆" to listOf("乌鲁木齐", "克拉玛依", "吐鲁番", "哈密", "阿克苏", "喀什", "伊犁"),
        "宁夏" to listOf("银川", "石嘴山", "吴忠", "固原", "中卫"),
        "青海" to listOf("西宁", "海东"),
        "西藏" to listOf("拉萨", "日喀则", "昌都", "林芝", "山南"),
        "香港" to listOf("香港"),
        "澳门" to listOf("澳门"),
        "台湾" to listOf("台北", "新北", "高雄", "台中", "台南", "桃园")
    )

    private val _user = MutableStateFlow(MineApi.getCachedLocalUser())
    val user: StateFlow<LocalUser?> = _user.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    /**
     * Property initializers run in the order they are declared. This one and the next one read
     * _user, provinces and cityMap, so those must stay declared above them or they will still be
     * null when read.
     */
    private val _selectedProvince = MutableStateFlow(normalizeProvince(_user.value?.province))
    val selectedProvince: StateFlow<String> = _selectedProvince.asStateFlow()

    /**
     * The city survives only if it is in the normalized province's list. For example, a province
     * of 海南省 with city 三亚 keeps 三亚, but with city 拉萨 the city becomes blank. A province that
     * normalizes to no key always gives a blank city.
     */
    private val _selectedCity = MutableStateFlow(
        (_user.value?.city ?: "").let { city ->
            if (city in citiesFor(normalizeProvince(_user.value?.province))) city else ""
        }
    )
    val selectedCity: StateFlow<String> = _selectedCity.asStateFlow()

    fun getProvinces(): List<String> = provinces

    fun citiesFor(province: String): List<String> {
        return cityMap[province] ?: emptyList()
    }

    // Maps a suffixed full name back to its short key in provinces; otherwise keeps the trimmed input.
    private fun normalizeProvince(raw: String?): String {
        val p = raw?.trim().orEmpty()
        if (p.isEmpty()) return p
        if (p in provinces) return p
        // This matches only by exact equality. For example, " 广东省" is trimmed to 广东省, which is not
        // in provinces, and it then equals 广东 plus 省, so the result is 广东.
        for (base in provinces) {
            if (PROVINCE_SUFFIXES.any { suffix -> p == "$base$suffix" }) {
                return base
            }
        }
        return p
    }

    fun selectProvince(province: String) {
        _selectedProvince.value = province
        // The city is reset to the new province's first entry. For example, choosing 海南 selects
        // 海口. A province without a cityMap key gives an empty city.
        _selectedCity.value = citiesFor(province).firstOrNull().orEmpty()
    }

    fun selectCity(city: String) {
        _selectedCity.value = city
    }

    fun saveRegion() {
        // A call made while a save is running returns at once. The finally block clears the flag
        // whether the save succeeds or throws.
        if (_saving.value) return
        _saving.value = true
        screenModelScope.launch {
            try {
                MineApi.editCity(
                    province = _selectedProvince.value,
                    city = _selectedCity.value
                )
                // The refresh has its own runCatching, so if getInfo fails, _user stays as it was
                // while the event and the toast still follow the successful editCity.
                runCatching { MineApi.getInfo() }.onSuccess { _user.value = it }
                AppEventBus.post(AppEvent.ProfileUpdated)
                AppToast.show("地区修改成功")
            } catch (_: Exception) {
            } finally {
                _saving.value = false
            }
        }
    }
}

/**
 * normalizeProvince accepts a name only when it is a province key followed by exactly one of these
 * suffixes. For example, 内蒙古自治区 becomes 内蒙古. Any other form is returned trimmed and otherwise
 * unchanged.
 */
private val PROVINCE_SUFFIXES: List<String> = listOf(
    "特别行政区", // 香港特别行政区/澳门特别行政区 放最前,先处理
    "自治区", "省", "市",
)
