/*
 * Keeps one shared, in-memory copy of the emoji catalogue and caches the emoji images on local
 * storage. A background fetch from EmojiApi.home passes through applyResponse. That method drops
 * items with blank URLs, publishes the pack and favorite lists, and builds flat UI lists with each
 * item's local download state. It then downloads missing images one at a time in the background.
 * Downloads report progress through updateDownloadState, which keeps the URL-keyed state map and
 * both flat lists in step. The query methods only read the current StateFlow values, so they
 * return empty results until a fetch has been applied.
 */
package com.telravo.app.features.chat.emoji

import com.telravo.app.api.EmojiApi
import com.telravo.app.api.model.EmojiHomeResponse
import com.telravo.app.api.model.EmojiPack
import com.telravo.app.api.model.FavoriteEmoji
import com.telravo.app.api.model.getNormalizedType
import com.telravo.app.api.model.isSmallPack
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.createPlatformEngine
import com.telravo.app.core.storage.FileStorage
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.currentTimeMillis

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 表情包资源管理器（单例）
 * 负责表情包数据获取、图片下载和本地缓存。
 * 单次请求获取所有数据（系统表情包 + 用户收藏）。
 */
object EmojiResourceManager {

    /**
     * Folder under FileStorage.cacheDir that localPathForUrl places every cached image in.
     */
    private const val CACHE_SUBDIR = "emoji"
    private const val TAG = "EmojiResourceManager"

    // ── 数据状态 ──

    private val _systemPacks = MutableStateFlow<List<EmojiPack>>(emptyList())
    val systemPacks: StateFlow<List<EmojiPack>> = _systemPacks.asStateFlow()

    private val _favorites = MutableStateFlow<List<FavoriteEmoji>>(emptyList())
    val favorites: StateFlow<List<FavoriteEmoji>> = _favorites.asStateFlow()

    /**
     * Keyed by image URL, so a URL shared by a system item and a favorite has one entry.
     * applyResponse only adds keys that are missing, and updateDownloadState overwrites them.
     */
    private val _downloadStates = MutableStateFlow<Map<String, DownloadState>>(emptyMap())
    val downloadStates: StateFlow<Map<String, DownloadState>> = _downloadStates.asStateFlow()

    // 平铺视图（搜索用）
    private val _allEmojis = MutableStateFlow<List<EmojiItemUI>>(emptyList())
    val allEmojis: StateFlow<List<EmojiItemUI>> = _allEmojis.asStateFlow()

    // 收藏平铺
    private val _favoriteUIs = MutableStateFlow<List<EmojiItemUI>>(emptyList())
    val favoriteUIs: StateFlow<List<EmojiItemUI>> = _favoriteUIs.asStateFlow()

    // 正在上传中的收藏项
    private val _pendingFavoriteUpload = MutableStateFlow<EmojiItemUI?>(null)
    val pendingFavoriteUpload: StateFlow<EmojiItemUI?> = _pendingFavoriteUpload.asStateFlow()

    /**
     * One client shared by every image download. The API calls go through EmojiApi instead.
     */
    private val httpClient = HttpClient(createPlatformEngine())

    // 懒加载标记：仅首次调用 init 时拉取数据
    private var initialized = false

    // 上次发起拉取的时间戳（毫秒），0 表示没拉取过
    private var lastFetchAt: Long = 0

    // 拉取最小间隔（毫秒）
    private const val REFRESH_MIN_INTERVAL_MS = 60_000L

    /** 首次初始化（懒加载） */
    fun init() {
        // Only the first call fetches. Setting lastFetchAt here makes a refreshIfStale call within
        // 60 seconds of init return without fetching.
        if (initialized) return
        initialized = true
        lastFetchAt = currentTimeMillis()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = EmojiApi.home(false)
                applyResponse(resp)
            } catch (e: Exception) {
                AppLogger.e(TAG, "初始化表情包数据失败", e)
            }
        }
    }

    /** 刷新数据（静默，不影响 UI）。距上次拉取超过 REFRESH_MIN_INTERVAL_MS 才会触发 */
    fun refreshIfStale() {
        val now = currentTimeMillis()
        // A value of 0 always passes. Otherwise, a fetch at 100_000 followed by a call at 130_000
        // gives a gap of 30_000, which is below 60_000, so the call returns.
        if (lastFetchAt > 0 && now - lastFetchAt < REFRESH_MIN_INTERVAL_MS) return
        lastFetchAt = now
        refresh()
    }

    /** 刷新数据（静默，不影响 UI） */
    fun refresh() {
        // No throttling here, so each call starts its own fetch. A failure is only logged, and the
        // last applied data stays as it was.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val resp = EmojiApi.home(false)
                applyResponse(resp)
            } catch (e: Exception) {
                AppLogger.e(TAG, "刷新表情包数据失败", e)
            }
        }
    }

    /**
     * 删除一项收藏（乐观移除本地列表，远端失败时回滚）。
     * @return 删除成功（或 404 视为已删）返回 true，真实失败返回 false
     */
    suspend fun deleteFavorite(id: Long): Boolean {
        if (id <= 0) return false
        // Snapshots taken before the optimistic removal, so either failure path can restore both
        // lists exactly.
        val prevFavorites = _favorites.value
        val prevUis = _favoriteUIs.value
        // 乐观更新
        _favorites.value = prevFavorites.filterNot { it.id == id }
        _favoriteUIs.value = prevUis.filterNot { it.id == id }
        return try {
            val resp = EmojiApi.deleteFavorite(id)
            // 成功 / 已删(404) 都保持乐观结果
            if (resp.isSuccess || resp.code == 404) {
                true
            } else {
                _favorites.value = prevFavorites
                _favoriteUIs.value = prevUis
                false
            }
        } catch (e: Exception) {
            _favorites.value = prevFavorites
            _favoriteUIs.value = prevUis
            AppLogger.e(TAG, "删除收藏表情失败: id=$id", e)
            false
        }
    }

    /** 收藏一个表情（用它的名称与地址），成功后刷新收藏列表。 */
    suspend fun addFavorite(ui: EmojiItemUI) {
        // A success reloads the whole catalogue through refresh, not just the favorites. Errors
        // thrown by the call are not caught here and reach the caller.
        val resp = EmojiApi.addFavorite(ui.name, ui.url, ui.fileType, showError = true)
        if (resp.isSuccess) refresh()
    }

    /** UI 占位项：上传收藏期间显示 */
    fun beginFavoriteUpload(previewPath: String) {
        // The id -1 and the DOWNLOADING state mark this as a temporary placeholder until
        // endFavoriteUpload clears it.
        _pendingFavoriteUpload.value = EmojiItemUI(
            id = -1L,
            packId = 0L,
            name = "",
            url = previewPath,           // 本地预览路径
            fileType = "",
            downloadState = DownloadState.DOWNLOADING,
        )
    }

    /** 清除上传占位项 */
    fun endFavoriteUpload() {
        _pendingFavoriteUpload.value = null
    }

    // ── 内部方法 ──

    /**
     * 判定 URL 是否可渲染——URL 为空时返回 false，该表情应从列表中剔除。
     */
    private fun isRenderable(url: String): Boolean = url.isNotBlank()

    /**
     * The filtered packs and favorites are published first, and the UI lists are then built from
     * those published values. This keeps every list free of blank-URL items.
     */
    private fun applyResponse(resp: EmojiHomeResponse) {
        // 过滤非法 URL——保证 systemPacks / favorites / items / uiItems 一致。
        // pack 内全都合法时直接复用原对象，否则 copy 出过滤后的 pack。
        val filteredPacks = resp.system.map { p ->
            if (p.items.all { isRenderable(it.url) }) p
            else p.copy(items = p.items.filter { isRenderable(it.url) })
        }
        _systemPacks.value = filteredPacks
        _favorites.value = resp.favorites.filter { isRenderable(it.url) }

        val systemUIs = _systemPacks.value.flatMap { pack ->
            pack.items.map { item ->
                EmojiItemUI(item.id, item.packId, item.name, item.url, item.fileType, pack.getNormalizedType(), checkLocalState(item.url))
            }
        }
        _allEmojis.value = systemUIs

        val favUIs = _favorites.value.map { emoji ->
            EmojiItemUI(emoji.id, 0, emoji.name, emoji.url, emoji.fileType, "emoji", checkLocalState(emoji.url))
        }
        _favoriteUIs.value = favUIs

        // Counted from the unfiltered response, so the debug log can show renderable items against
        // the total, for example 8/10.
        val totalSystemItems = resp.system.sumOf { it.items.size }
        if (AppConfig.App.debug) println("🟢 [EmojiResourceManager] 表情包数据加载完成: ${_systemPacks.value.size} 个包、系统表情 ${systemUIs.size}/$totalSystemItems 条可渲染、${favUIs.size} 个收藏")

        // States already present win over the fresh file check, so an item that is downloading or
        // in ERROR keeps that state across a refresh.
        _downloadStates.update { states ->
            val existing = states.toMutableMap()
            for (emoji in systemUIs + favUIs) {
                if (emoji.url.isNotBlank() && !existing.containsKey(emoji.url)) existing[emoji.url] = emoji.downloadState
            }
            existing
        }

        // 后台下载所有表情图片
        CoroutineScope(Dispatchers.IO).launch {
            downloadAllIfNeeded(systemUIs + favUIs)
        }
    }

    private fun checkLocalState(url: String): DownloadState {
        // A blank URL counts as DONE, so it is never queued for download.
        if (url.isBlank()) return DownloadState.DONE
        val path = localPathForUrl(url)
        return if (FileStorage.exists(path)) DownloadState.DONE else DownloadState.IDLE
    }

    private suspend fun downloadAllIfNeeded(emojis: List<EmojiItemUI>) {
        for (emoji in emojis) {
            // DONE here means the file already existed when applyResponse ran. A URL that appears
            // twice in the list is checked again by downloadFile, which skips it once the file
            // exists.
            if (emoji.downloadState == DownloadState.DONE) continue
            if (emoji.url.isBlank()) continue
            // Downloads run one after another, so each item moves through DOWNLOADING before
            // ending as DONE or ERROR.
            updateDownloadState(emoji.url, DownloadState.DOWNLOADING)
            val success = downloadFile(emoji.url)
            updateDownloadState(emoji.url, if (success) DownloadState.DONE else DownloadState.ERROR)
        }
    }

    /**
     * 下载文件到本地缓存
     */
    private suspend fun downloadFile(url: String): Boolean {
        // A URL that ends in "/" leaves an empty name and fails without a request, which marks the
        // item ERROR.
        val filename = url.substringAfterLast("/").substringBefore("?")
        if (filename.isEmpty()) return false

        val path = localPathForUrl(url)
        // A file already in the cache counts as a success without any network traffic.
        if (FileStorage.exists(path)) return true

        return try {
            if (AppConfig.App.debug) println("🔵 [EmojiResourceManager] 下载表情: $url")
            val response = httpClient.prepareRequest {
                url(url)
                method = HttpMethod.Get
            }.execute()
            // A response outside the 2xx range writes no file and reports failure.
            if (!response.status.isSuccess()) {
                AppLogger.e(TAG, "表情下载失败: $url (${response.status})")
                return false
            }
            val bytes = response.readBytes()
            FileStorage.writeBytes(path, bytes)
            if (AppConfig.App.debug) println("🔵 [EmojiResourceManager] 表情下载完成: $filename (${bytes.size} bytes)")
            true
        } catch (e: Exception) {
            AppLogger.e(TAG, "表情下载失败: $url", e)
            false
        }
    }

    private fun updateDownloadState(url: String, state: DownloadState) {
        // Both flat lists are rewritten for every item with this URL, so a favorite and a system
        // item that share an image show the same state.
        _downloadStates.update { it + (url to state) }
        // 同时更新 allEmojis 和 favoriteUIs（避免两处都显示陈旧状态）
        _allEmojis.update { list ->
            list.map { if (it.url == url) it.copy(downloadState = state) else it }
        }
        _favoriteUIs.update { list ->
            list.map { if (it.url == url) it.copy(downloadState = state) else it }
        }
    }

    /**
     * The cache file name is a hash of the whole URL followed by the last path segment without
     * its query, so "a/b/smile.png?v=2" becomes "<cacheDir>/emoji/<hash>_smile.png". URLs ending
     * in the same segment get separate cache files.
     */
    fun localPathForUrl(url: String): String {
        // 取 URL 最后一段（去掉查询参数）作为缓存文件名
        val filename = url.substringAfterLast("/").substringBefore("?")
        return "${FileStorage.cacheDir}/$CACHE_SUBDIR/${url.hashCode().toUInt().toString(16)}_$filename"
    }

    fun displayPath(url: String): String {
        if (url.isBlank()) return url
        val localPath = localPathForUrl(url)
        return if (FileStorage.exists(localPath)) "file://$localPath" else url
    }

    // ── 搜索与查询 ──

    fun resolveEmojiUrl(name: String): String {
        if (name.isBlank()) return ""
        // Matches the whole name, ignoring case, and returns the first hit in system pack order.
        // Favorites are not searched. An empty string means no match.
        return _allEmojis.value.find { it.name.equals(name, ignoreCase = true) && it.url.isNotBlank() }?.url ?: ""
    }

    fun search(query: String): List<EmojiItemUI> {
        // A blank query returns every system emoji. Otherwise the trimmed query is matched as a
        // case-insensitive substring of the name, so "mil" matches "Smile".
        if (query.isBlank()) return _allEmojis.value
        val q = query.trim().lowercase()
        return _allEmojis.value.filter { it.name.lowercase().contains(q) }
    }

    /**
     * 按包类型获取分组（面板渲染用）
     * @param packType "small" 取小表情包，其余取非小表情包
     */
    fun getSectionsByPackType(packType: String): List<EmojiPackSection> {
        return _systemPacks.value
            .filter { it.isSmallPack() == (packType == "small") }
            .map { pack ->
                EmojiPackSection(
                    pack = pack,
                    items = getPackUiItems(pack)
                )
            }
    }

    /** 获取指定包的 UI 项列表（通过 packType 统一判定大小图） */
    fun getPackUiItems(pack: EmojiPack): List<EmojiItemUI> {
        return pack.items.map { item ->
            val dlState = _downloadStates.value[item.url] ?: checkLocalState(item.url)
            EmojiItemUI(
                id = item.id,
                packId = item.packId,
                name = item.name,
                url = item.url,
                fileType = item.fileType,
                packType = pack.getNormalizedType(),
                downloadState = dlState
            )
        }
    }
}
