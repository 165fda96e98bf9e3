/*
 * Wraps the client's shop-merchant HTTP endpoints under one route prefix. Each call sends its
 * request through ToolsRequest and, where a model is expected, decodes the response's data element
 * with that response's own JSON parser. getMine, listMyGoods, getNotices and markNoticesRead catch
 * every non-cancellation exception, log it and return null or false, while the other calls let
 * exceptions reach the caller. The login and register calls pass silentAuth = true, and login and
 * register MD5-hash the password before sending. The object keeps no mutable state, and log output
 * appears only in debug builds.
 */
package com.telravo.app.api

import com.telravo.app.api.model.LoginResponse
import com.telravo.app.api.model.MerchantNoticePage
import com.telravo.app.api.model.MyMerchantGoodsPage
import com.telravo.app.api.model.ShopMerchantApplyDetail
import com.telravo.app.api.model.ShopMerchantApplyResult
import com.telravo.app.api.model.ShopMerchantMine
import com.telravo.app.api.model.ShopMerchantSendCodeResult
import com.telravo.app.api.model.ShopMerchantVerifyResult
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ToolsRequest

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonNull

/**
 * 客户端商家接口。
 */
object ShopMerchantApi {

    /**
     * Prefixes every line written by log, so these messages can be told apart in debug output.
     */
    private const val TAG = "ShopMerchantApi"

    /** 路由前缀。 */
    private const val PREFIX = "/shop/merchant"

    /**
     * 取当前客户的商家状态。
     *
     * @return 商家状态；data 为空或请求失败时返回 null（不抛异常）。
     */
    suspend fun getMine(showError: Boolean = false): ShopMerchantMine? = try {
        // showError is passed straight through to ToolsRequest and defaults to false here, so a
        // failed status query shows nothing to the user unless the caller asks for it.
        val resp = ToolsRequest.get(url = "$PREFIX/mine", showError = showError)
        val data = resp.dataElement()
        // A JSON null data element becomes null instead of a decode error. Any other element is
        // decoded with the response's own parser, so a shape mismatch throws and is caught below.
        if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement(ShopMerchantMine.serializer(), data)
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        // CancellationException is rethrown first so that coroutine cancellation still propagates.
        // Any other failure, including a network or decode error, ends up here and becomes null.
        log("查询商家状态失败: ${e.message}")
        null
    }

    /**
     * 查当前客户自己店铺的商品。
     *
     * @param keyword 可选商品名搜索，空白时不传
     * @return 分页结构；data 为空或请求失败时返回 null（不抛异常）。
     */
    suspend fun listMyGoods(
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 50,
        showError: Boolean = false
    ): MyMerchantGoodsPage? = try {
        // All query values are strings. For example, page = 2, pageSize = 50 and keyword = " "
        // give {page: "2", page_size: "50"}, with no keyword key because a blank keyword is
        // skipped.
        val query = buildMap {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            if (!keyword.isNullOrBlank()) put("keyword", keyword)
        }
        // The query map is sent as request parameters on the GET, and failures follow the same
        // null-on-error path as getMine.
        val resp = ToolsRequest.get(url = "$PREFIX/mine/goods", param = query, showError = showError)
        val data = resp.dataElement()
        if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement(MyMerchantGoodsPage.serializer(), data)
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        log("查询我的店铺商品失败: ${e.message}")
        null
    }

    /**
     * 查当前客户的店铺申请记录。
     *
     * @return 申请详情；data 为空时返回 null。
     */
    suspend fun getMineApply(showError: Boolean = false): ShopMerchantApplyDetail? {
        // There is no try here, so unlike getMine a network or decode exception reaches the
        // caller. Only a null data element maps to null.
        val resp = ToolsRequest.get(url = "$PREFIX/mine/apply", showError = showError)
        return resp.dataElement().let { d ->
            if (d is JsonNull) null else resp.jsonParser.decodeFromJsonElement(ShopMerchantApplyDetail.serializer(), d)
        }
    }

    /**
     * 给账号发验证码。
     *
     * @param account 账号
     */
    suspend fun sendVerifyCode(account: String): com.telravo.app.api.model.ShopMerchantSendCodeResult? {
        val body = mapOf("account" to account)
        // showError is fixed to false and nothing is caught, so the caller must handle failures
        // and tell the user itself.
        val resp = ToolsRequest.post(
            url = "$PREFIX/verify/send-code",
            data = body,
            showError = false
        )
        val data = resp.dataElement()
        return if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement(ShopMerchantSendCodeResult.serializer(), data)
    }

    /**
     * 校验验证码。
     *
     * @param account 账号
     * @param code    验证码
     * @return 校验结果；data 为空时返回 null。
     */
    suspend fun verify(account: String, code: String): com.telravo.app.api.model.ShopMerchantVerifyResult? {
        val body = mapOf("account" to account, "code" to code)
        // The account is sent together with the code. The result decodes into
        // ShopMerchantVerifyResult, the same type that the login calls below return.
        val resp = ToolsRequest.post(
            url = "$PREFIX/verify",
            data = body,
            showError = false
        )
        val data = resp.dataElement()
        return if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement(ShopMerchantVerifyResult.serializer(), data)
    }

    /**
     * 提交店铺入驻申请；data 为空时返回 null。
     */
    suspend fun apply(
        shopName: String,
        contactName: String = "",
        contactPhone: String = "",
        shopDesc: String = "",
        shopLogo: String = "",
        licenseImage: String = "",
        merchantType: Int = 0,
        idCardName: String = "",
        idCardNo: String = "",
        idCardFront: String = "",
        idCardBack: String = "",
        companyName: String = "",
        licenseNo: String = "",
        companyAddress: String = "",
        categoryIds: List<Long> = emptyList(),
        agreeAgreement: Boolean = false
    ): com.telravo.app.api.model.ShopMerchantApplyResult? {
        // The values mix String, Int, List<Long> and Boolean. Optional fields are sent as empty
        // strings, 0 or an empty list rather than being left out, so the server always receives
        // all sixteen keys.
        val body = mapOf(
            "shop_name" to shopName,
            "contact_name" to contactName,
            "contact_phone" to contactPhone,
            "shop_desc" to shopDesc,
            "shop_logo" to shopLogo,
            "license_image" to licenseImage,
            "merchant_type" to merchantType,
            "id_card_name" to idCardName,
            "id_card_no" to idCardNo,
            "id_card_front" to idCardFront,
            "id_card_back" to idCardBack,
            "company_name" to companyName,
            "license_no" to licenseNo,
            "company_address" to companyAddress,
            "category_ids" to categoryIds,
            "agree_agreement" to agreeAgreement
        )
        val resp = ToolsRequest.post(url = "$PREFIX/apply", data = body, showError = false)
        val data = resp.dataElement()
        return if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement(ShopMerchantApplyResult.serializer(), data)
    }

    /**
     * 商家端发送登录验证码。
     */
    suspend fun loginSendCode(account: String): com.telravo.app.api.model.ShopMerchantSendCodeResult? {
        val body = mapOf("account" to account)
        // Every merchant login and register call sets silentAuth = true. Its effect is defined
        // inside ToolsRequest.
        val resp = ToolsRequest.post(url = "$PREFIX/login/send-code", data = body, showError = false, silentAuth = true)
        val data = resp.dataElement()
        return if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement(ShopMerchantSendCodeResult.serializer(), data)
    }

    /**
     * 商家端密码登录。password 在此处 MD5 后再提交。
     */
    suspend fun login(account: String, password: String): com.telravo.app.api.model.ShopMerchantVerifyResult? {
        // The password is replaced by its ApiSigning.md5 digest before the body is built, so the
        // plain password is not put into the request.
        val body = mapOf("account" to account, "password" to com.telravo.app.core.network.ApiSigning.md5(password))
        val resp = ToolsRequest.post(url = "$PREFIX/login", data = body, showError = false, silentAuth = true)
        val data = resp.dataElement()
        return if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement(ShopMerchantVerifyResult.serializer(), data)
    }

    /**
     * 以当前 APP 登录态登录商家端；code 非 200 时抛 [ApiException]。
     */
    suspend fun loginByApp(): com.telravo.app.api.model.ShopMerchantVerifyResult? {
        // An empty map is sent as the body, so the request carries no fields. The server works
        // from the current app session alone.
        val resp = ToolsRequest.post(url = "$PREFIX/login-app", data = emptyMap<String, Any?>(), showError = false, silentAuth = true)
        // Only this method checks the code itself. A non-200 reply throws ApiException with the
        // server's code and msg instead of being decoded as a login result.
        if (resp.code != 200) throw ApiException(resp.code, resp.msg)
        val data = resp.dataElement()
        return if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement(ShopMerchantVerifyResult.serializer(), data)
    }

    /**
     * 商家端验证码登录。
     */
    suspend fun loginSms(account: String, code: String): com.telravo.app.api.model.ShopMerchantVerifyResult? {
        val body = mapOf("account" to account, "code" to code)
        val resp = ToolsRequest.post(url = "$PREFIX/login-sms", data = body, showError = false, silentAuth = true)
        val data = resp.dataElement()
        return if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement(ShopMerchantVerifyResult.serializer(), data)
    }

    /**
     * 商家端手机号注册。password MD5 后提交；data 为空时返回默认的 [LoginResponse]。
     */
    suspend fun register(
        mobile: String,
        code: String,
        password: String,
        merchantName: String,
        agreeAgreement: Boolean
    ): com.telravo.app.api.model.LoginResponse {
        val body = mapOf(
            "mobile" to mobile,
            "sms_code" to code,
            "password" to com.telravo.app.core.network.ApiSigning.md5(password),
            "merchant_name" to merchantName,
            "agree_agreement" to agreeAgreement
        )
        val resp = ToolsRequest.post(url = "$PREFIX/register", data = body, showError = false, silentAuth = true)
        val data = resp.dataElement()
        // The model is decoded the same way as the other calls, but it is not returned directly.
        val model = if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement(LoginResponse.serializer(), data)
        // A null data element gives a LoginResponse built from its defaults, so the return type is
        // never null. Callers must inspect its fields to tell a real login from an empty reply.
        return model ?: LoginResponse()
    }

    /**
     * 拉取当前商家的通知。isRead 传 null 表示不按已读状态过滤；失败返回 null。
     */
    suspend fun getNotices(
        isRead: Int? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): com.telravo.app.api.model.MerchantNoticePage? = try {
        val query = buildMap {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            // When isRead is null, is_read is left out and notices are not filtered by read state.
            // For example, isRead = 0 adds is_read = "0".
            isRead?.let { put("is_read", it.toString()) }
        }
        val resp = ToolsRequest.get(url = "$PREFIX/notices", param = query, showError = false)
        val data = resp.dataElement()
        if (data is JsonNull) null else resp.jsonParser.decodeFromJsonElement(MerchantNoticePage.serializer(), data)
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        log("查询商家通知失败: ${e.message}")
        null
    }

    /** 标记商家通知已读。失败不抛异常，返回 false。 */
    suspend fun markNoticesRead(): Boolean = try {
        // The response is ignored, so true means only that the POST returned without throwing, not
        // that the server confirmed the change.
        ToolsRequest.post(url = "$PREFIX/notices/read", showError = false)
        true
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        log("标记商家通知已读失败: ${e.message}")
        false
    }

    private fun log(msg: String) {
        // Output goes to stdout with println and only when AppConfig.App.debug is true. Otherwise
        // the message is dropped.
        if (AppConfig.App.debug) println("🟢 [$TAG] $msg")
    }
}
