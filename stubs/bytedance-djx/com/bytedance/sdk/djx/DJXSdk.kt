// Stand-in for the ByteDance short-drama SDK (com.bytedance.sdk.djx, not served), written from the
// app's calls in features/drama. The drama catalogue and its player are an outside service that
// can't be had: the SDK starts once initialised, the lists answer from the service's catalogue
// ([DJXSdk.dramas], empty until dramas are put there) and the dramas played, account binding
// answers "not signed in", and the feed widget is an empty page. No ad is shown and nothing is unlocked.
package com.bytedance.sdk.djx

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.model.DJXUser
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class DJXSdkConfig private constructor(val debug: Boolean) {
    class Builder {
        private var debug = false
        fun debug(debug: Boolean) = apply { this.debug = debug }
        fun build() = DJXSdkConfig(debug)
    }
}

object DJXSdk {
    @Volatile internal var context: Context? = null
        private set

    /** The service's drama catalogue, and the dramas played (newest first). */
    @JvmStatic val dramas = mutableListOf<DJXDrama>()
    @JvmStatic val history = mutableListOf<DJXDrama>()

    fun interface StartListener {
        fun onStartComplete(success: Boolean, msg: String?, error: DJXError?)
    }

    @JvmStatic
    fun init(context: Context, settingFile: String, config: DJXSdkConfig) {
        this.context = context.applicationContext
    }

    /** Fails until [init] has run. */
    @JvmStatic
    fun start(listener: StartListener) {
        if (context == null) listener.onStartComplete(false, "not initialized", DJXError(DJXError.NOT_INITIALIZED, "not initialized"))
        else listener.onStartComplete(true, null, null)
    }

    @JvmStatic fun service(): IDJXService = DJXService

    @JvmStatic fun factory(): DJXWidgetFactory = DJXWidgetFactory
}

interface IDJXService {
    interface IDJXCallback<T> {
        fun onSuccess(data: T?, others: DJXOthers?)
        fun onError(error: DJXError)
    }

    fun login(sign: String, callback: IDJXCallback<DJXUser>)
    fun logout(callback: IDJXCallback<DJXUser>)
    fun getSignString(key: String, nonce: String, timeSec: Long, params: HashMap<String, String>): String
    fun requestAllDrama(page: Int, count: Int, recommend: Boolean, callback: IDJXCallback<List<DJXDrama>>)
    fun requestDramaCategoryList(callback: IDJXCallback<List<String>>)
    fun requestDramaByCategory(category: String, page: Int, count: Int, order: Int, callback: IDJXCallback<List<DJXDrama>>)
    fun searchDrama(query: String, fuzzy: Boolean, page: Int, count: Int, callback: IDJXCallback<List<DJXDrama>>)
    fun getDramaHistory(page: Int, count: Int, callback: IDJXCallback<List<DJXDrama>>)
    fun getFavorList(page: Int, count: Int, callback: IDJXCallback<List<DJXDrama>>)
    fun clearDramaHistory(callback: IDJXCallback<List<DJXDrama>>)
}

private object DJXService : IDJXService {
    override fun login(sign: String, callback: IDJXService.IDJXCallback<DJXUser>) =
        callback.onError(DJXError(DJXError.NOT_SIGNED_IN, "短剧账号服务不可用，未登录"))

    override fun logout(callback: IDJXService.IDJXCallback<DJXUser>) = callback.onSuccess(null, null)

    /** HMAC-SHA256 (hex) of nonce, time and the sorted params, keyed by [key]. */
    override fun getSignString(key: String, nonce: String, timeSec: Long, params: HashMap<String, String>): String {
        val text = (listOf("nonce=$nonce", "timestamp=$timeSec") + params.toSortedMap().map { "${it.key}=${it.value}" })
            .joinToString("&")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        val sign = mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
        return "$text&sign=$sign"
    }

    override fun requestAllDrama(page: Int, count: Int, recommend: Boolean, callback: IDJXService.IDJXCallback<List<DJXDrama>>) =
        callback.onSuccess(DJXSdk.dramas.drop((page - 1).coerceAtLeast(0) * count).take(count), null)

    override fun requestDramaCategoryList(callback: IDJXService.IDJXCallback<List<String>>) = callback.onSuccess(emptyList(), null)

    override fun requestDramaByCategory(category: String, page: Int, count: Int, order: Int, callback: IDJXService.IDJXCallback<List<DJXDrama>>) =
        callback.onSuccess(emptyList(), null)

    override fun searchDrama(query: String, fuzzy: Boolean, page: Int, count: Int, callback: IDJXService.IDJXCallback<List<DJXDrama>>) =
        callback.onSuccess(DJXSdk.dramas.filter { it.title.orEmpty().contains(query) }.drop((page - 1).coerceAtLeast(0) * count).take(count), null)

    override fun getDramaHistory(page: Int, count: Int, callback: IDJXService.IDJXCallback<List<DJXDrama>>) =
        callback.onSuccess(DJXSdk.history.toList(), null)

    override fun getFavorList(page: Int, count: Int, callback: IDJXService.IDJXCallback<List<DJXDrama>>) =
        callback.onSuccess(emptyList(), null)

    override fun clearDramaHistory(callback: IDJXService.IDJXCallback<List<DJXDrama>>) {
        DJXSdk.history.clear()
        callback.onSuccess(emptyList(), null)
    }
}

interface IDJXWidget {
    val fragment: Fragment
}

object DJXWidgetFactory {
    /** The feed page: with no drama to play it stays an empty dark page. */
    fun createDraw(params: DJXWidgetDrawParams): IDJXWidget = object : IDJXWidget {
        override val fragment: Fragment = DJXEmptyDrawFragment()
    }
}

class DJXEmptyDrawFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { setBackgroundColor(Color.BLACK) }
}
