/*
 * Installs the process-wide coil3 ImageLoader together with the OkHttp-backed Ktor client that its
 * network fetcher uses. The client is built lazily and then shared by every request, resolving
 * hosts through DohDns with an 8-second connect timeout and a 20-second read timeout.
 * initCoilImageLoader registers a factory with SingletonImageLoader.setSafe. The loader built by
 * that factory adds image decoders and the String and Uri mappers alongside the network fetcher.
 */
package com.telravo.app.core.media

import android.content.Context
import android.os.Build
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.gif.AnimatedImageDecoder
import coil3.gif.GifDecoder
import coil3.network.ktor3.KtorNetworkFetcherFactory
import coil3.request.crossfade
import coil3.svg.SvgDecoder
import coil3.video.VideoFrameDecoder
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.util.concurrent.TimeUnit

/** 媒体图片加载专用 HttpClient（OkHttp 引擎，DoH + 超时） */
private val mediaHttpClient: HttpClient by lazy {
    HttpClient(OkHttp) {
        engine {
            config {
                dns(DohDns)
                connectTimeout(8, TimeUnit.SECONDS)
                readTimeout(20, TimeUnit.SECONDS)
            }
        }
    }
}

/**
 * 注册全局 coil3 ImageLoader：动图 / SVG / 视频帧解码、自定义 OSS mapper，
 * 网络请求走 [mediaHttpClient]（DoH）。
 */
fun initCoilImageLoader(context: Context) {
    SingletonImageLoader.setSafe { ctx ->
        ImageLoader.Builder(ctx)
            .components {
                // 动图解码：API 28+ 用 AnimatedImageDecoder，低版本回退 GifDecoder
                if (Build.VERSION.SDK_INT >= 28) add(AnimatedImageDecoder.Factory())
                else add(GifDecoder.Factory())
                // SVG 解码
                add(SvgDecoder.Factory())
                // 视频封面帧解码
                add(VideoFrameDecoder.Factory())
                // 自定义 String / Uri mapper
                add(OssMediaStringMapper(), String::class)
                add(OssMediaUriMapper(), Uri::class)
                // The lambda only reads mediaHttpClient when the fetcher asks for it, so the lazy
                // client is not built at registration.
                add(KtorNetworkFetcherFactory(httpClient = { mediaHttpClient }), Uri::class)
            }
            .crossfade(true)
            .build()
    }
}
