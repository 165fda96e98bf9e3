/*
 * Gives players a disk-cached data source for remote video and fills that cache ahead of playback
 * on one background thread, using a lazily built Media3 SimpleCache. initVideoCache stores the
 * application context and builds the cache early on the prefetch thread. cacheOrNull builds the
 * single instance under a lock; after a failed build, every later call returns null and callers
 * use the plain upstream factory. prefetch and cancelPrefetch share a generation counter and the
 * running CacheWriter. Each new request or cancel bumps the counter so stale queued tasks exit,
 * and it cancels the running writer to stop its IO.
 */
package com.telravo.app.core.media

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.telravo.app.core.config.AppConfig
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/** 视频磁盘缓存上限（300MB）。 */
const val VIDEO_CACHE_MAX_BYTES = 314_572_800L

/** 单次预取上限（25MB）。 */
const val VIDEO_PREFETCH_MAX_BYTES = 26_214_400L

/**
 * 视频磁盘缓存 + 预取（Android：基于 Media3 SimpleCache）。
 * 缓存懒建用双重检查锁。
 */
object VideoCache {

    private const val TAG = "VideoCache"
    private const val CACHE_DIR_NAME = "video_cache"

    private val lock = Any()

    /**
     * Stays null until initVideoCache runs; until then cacheOrNull returns null, so playback goes
     * direct and prefetch does nothing.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Volatile so the lock-free fast path in cacheOrNull sees a fully published instance.
     */
    @Volatile
    private var cache: SimpleCache? = null

    /** 标记初始化失败（本次进程内不再重试，直接降级直连）。 */
    @Volatile
    private var cacheBuildFailed = false

    private fun logd(message: String): Int = Log.d(TAG, message)

    private fun logw(message: String): Int = Log.w(TAG, message)

    fun initVideoCache(context: Context) {
        appContext = context.applicationContext
        // 提前在后台初始化缓存（不阻塞主线程）
        prefetchExecutor.execute { cacheOrNull() }
    }

    /**
     * 获取（懒建）SimpleCache。失败即降级为 null（调用方回退直连），本进程内不再重试。
     */
    private fun cacheOrNull(): SimpleCache? {
        cache?.let { return it }
        if (cacheBuildFailed) return null
        val ctx = appContext ?: return null
        // Two threads can both pass the checks above, so the second re-reads cache and the failure
        // flag inside the lock. Media3 lets only one SimpleCache use a given folder at a time, so
        // building a second instance would fail.
        return synchronized(lock) {
            cache ?: run {
                if (cacheBuildFailed) return null
                try {
                    val dir = File(ctx.cacheDir, CACHE_DIR_NAME)
                    val c = SimpleCache(
                        dir,
                        LeastRecentlyUsedCacheEvictor(VIDEO_CACHE_MAX_BYTES),
                        StandaloneDatabaseProvider(ctx),
                    )
                    cache = c
                    if (AppConfig.App.debug) {
                        println("🟢 [VideoCache] 视频缓存已启用 dir=${dir.absolutePath}")
                    }
                    logd("缓存已启用 dir=" + dir.absolutePath + " 上限=300MB")
                    c
                } catch (t: Throwable) {
                    // Set before returning null so later calls stop at the unlocked check and
                    // never retry the build.
                    cacheBuildFailed = true
                    if (AppConfig.App.debug) {
                        println("🟡 [VideoCache] 视频缓存初始化失败，本次进程内改用直连: ${t.message}")
                    }
                    logw("缓存初始化失败，本进程改用直连: " + t.javaClass.simpleName + ": " + t.message)
                    null
                }
            }
        }
    }

    /** HTTP 上游数据源（设超时 + UA）。 */
    fun videoHttpDataSourceFactory(): DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
            .setUserAgent("paopao-video-player")

    /**
     * 播放路径：若 [source] 为 http(s) 远程地址且缓存可用，返回缓存数据源工厂，
     * 否则回退直连 [upstream]。
     *
     * FLAG_IGNORE_CACHE_ON_ERROR：读缓存出错时绕过缓存走上游。
     */
    fun cachedVideoDataSourceFactory(
        @Suppress("UNUSED_PARAMETER") context: Context,
        upstream: DataSource.Factory,
        source: String,
    ): DataSource.Factory {
        // Local sources such as file or content URIs get the upstream factory unchanged and are
        // never cached.
        if (!source.isHttpUrl()) return upstream
        val c = cacheOrNull() ?: return upstream
        return try {
            // Only logs how much of this URL is already on disk; the figure does not affect the
            // choice of factory.
            logd("播放器取数据源：缓存中已有 " + cachedBytes(c, source) + " 字节 / " + source)
            newCacheDataSourceFactory(c)
                .setUpstreamDataSourceFactory(upstream)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        } catch (t: Throwable) {
            if (AppConfig.App.debug) {
                println("🟡 [VideoCache] 缓存数据源构建失败，本次直连: ${t.message}")
            }
            logw("缓存数据源构建失败，本次直连: " + t.javaClass.simpleName + ": " + t.message)
            upstream
        }
    }

    /**
     * The write sink uses the same SimpleCache as reads, so bytes that pass through playback or
     * prefetch are stored for later reads.
     */
    private fun newCacheDataSourceFactory(c: SimpleCache): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(c)
            .setCacheWriteDataSinkFactory(CacheDataSink.Factory().setCache(c))

    /** 预取专用：上游为包着 HTTP 工厂的 DefaultDataSource。 */
    private fun newWriterDataSource(ctx: Context, c: SimpleCache): CacheDataSource =
        newCacheDataSourceFactory(c)
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(ctx, videoHttpDataSourceFactory()))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            .createDataSource()

    /** 某 URL 在缓存中已落盘字节数（读失败返回 0）。 */
    private fun cachedBytes(c: SimpleCache, url: String): Long = try {
        // Counts contiguous cached bytes from offset 0 under the key equal to the URL string,
        // which matches the key CacheDataSource uses when the URI string is identical.
        c.getCachedBytes(url, 0, C.LENGTH_UNSET.toLong())
    } catch (t: Throwable) { 0L }

    // ---- Android 专属：file:// 短路不适用（恒返回 null，沿用直连）----
    fun localFileForUrl(@Suppress("UNUSED_PARAMETER") url: String): String? = null

    // ---- 预取：有界 + 可取消 ----

    /** 单线程 daemon 预取池；写缓存独立于 UI 线程。 */
    private val prefetchExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "video-prefetch").apply { isDaemon = true }
    }

    /** 当前正在执行的缓存写入器；新请求进来时 cancel() 可尽快中断 IO。 */
    @Volatile
    private var currentWriter: CacheWriter? = null

    /** 单调递增的预取代号；提交与取消都会递增，出队时不一致即视为已取消。 */
    private val generation = AtomicLong(0)

    /**
     * 后台把 [url] 灌入缓存直到 [maxBytes]。先取消旧在途任务，再分配新代号。
     *
     * @param maxBytes 预取字节上限；<= 0 时不预取。
     */
    fun prefetch(url: String, maxBytes: Long) {
        if (!url.isHttpUrl() || maxBytes <= 0L) return
        val ctx = appContext ?: return
        val c = cacheOrNull() ?: return

        // cancelPrefetch bumps the counter, and then this request takes the next value. For
        // example, a counter at 5 becomes 6, then myGen is 7, and a queued task holding 5 sees 7
        // and exits without IO.
        cancelPrefetch()
        val myGen = generation.incrementAndGet()

        // Integer division, so the 25MB default logs 25 and any limit under 1MB logs 0.
        logd("排入预取(#" + myGen + ") 上限=" + (maxBytes / 1024 / 1024) +
            "MB 缓存中已有 " + cachedBytes(c, url) + " 字节 " + url)
        prefetchExecutor.execute {
            if (generation.get() != myGen) {
                logd("预取(#" + myGen + ") 出队前已被取消")
                return@execute
            }
            try {
                val spec = DataSpec.Builder()
                    .setUri(url)
                    .setLength(maxBytes)
                    .build()
                val writer = CacheWriter(newWriterDataSource(ctx, c), spec, null, null)
                // The writer is published before the second generation check. A cancel that runs
                // after publication interrupts the writer, and a cancel that ran while
                // currentWriter was still null is caught by the check.
                currentWriter = writer
                if (generation.get() != myGen) return@execute
                val started = System.currentTimeMillis()
                writer.cache() // 阻塞直到达上限 / 正常完成 / cancel()
                val elapsed = System.currentTimeMillis() - started
                if (AppConfig.App.debug) {
                    println("🔵 [VideoCache] 预取完成(上限 ${maxBytes / 1024}KB) $url")
                }
                logd("预取(#" + myGen + ") 完成 落盘=" + cachedBytes(c, url) + " 字节 " +
                    "耗时=" + elapsed + "ms")
            } catch (t: Throwable) {
                // IO 错误、cancel() 打断等都走这里
                if (AppConfig.App.debug) {
                    println("🔵 [VideoCache] 预取结束(${t.javaClass.simpleName}: ${t.message}): $url")
                }
                logd("预取(#" + myGen + ") 结束 落盘=" + cachedBytes(c, url) + " 字节 " +
                    "(" + t.javaClass.simpleName + ": " + t.message + ")")
            } finally {
                // Runs on every exit path, including the early return above, so cancelPrefetch
                // never cancels a writer that has already finished.
                currentWriter = null
            }
        }
    }

    /** 取消在途预取并让排队中的任务作废，不阻塞。 */
    fun cancelPrefetch() {
        // Incremented even when nothing is running, so tasks still waiting in the executor queue
        // are invalidated.
        val myGen = generation.incrementAndGet()
        val writer = currentWriter
        if (writer == null) {
            logd("取消预取(#$myGen)：队列中无在途任务")
        } else {
            logd("取消预取(#$myGen)：打断在途任务")
            try {
                // Does not block; the blocked cache() call ends with an exception, which the catch
                // block in prefetch logs.
                writer.cancel()
            } catch (t: Throwable) {
                // 防御性捕获，失败忽略
                if (AppConfig.App.debug) {
                    println("🔵 [VideoCache] 取消预取失败(忽略): ${t.message}")
                }
            }
        }
    }
}
