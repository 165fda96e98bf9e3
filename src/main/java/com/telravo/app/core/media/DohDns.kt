/*
 * Resolves hostnames for OkHttp by trying the system resolver first and falling back to
 * DNS-over-HTTPS only when the system resolver throws or returns only loopback or wildcard
 * addresses. Fallback answers are cached per hostname with a clamped TTL. The cache is consulted
 * only after the system lookup fails, and system results are never stored in it. Each provider is
 * queried through its own OkHttpClient, whose Dns pins the provider host to a fixed ip, so the
 * fallback query does not depend on the system resolver.
 */
package com.telravo.app.core.media

import android.util.Log
import java.net.InetAddress
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * 给 OkHttpClient 用的 DoH fallback DNS。
 *
 * 系统 DNS 先查；它失败或返回不可用/空结果时，才尝试 DoH。
 * 已经拿到可用系统地址时不再额外查询 DoH。
 */
object DohDns : Dns {

    private const val TAG = ""

    /**
     * DoH 端点，按顺序逐个尝试。
     * host 通过写死的 ip 直连，不依赖系统 DNS 解析。
     */
    private data class Provider(val name: String, val host: String, val ip: String)

    /**
     * Providers are tried in list order, and the first one that returns at least one A record
     * wins.
     */
    private val providers = listOf(
        Provider("alidns",       "dns.alidns.com",     ""),
        Provider("alidns",       "dns.alidns.com",     ""),
        Provider("dnspod",       "",          ""),
    )

    private val cache = ConcurrentHashMap<String, CacheEntry>()

    private const val DEFAULT_TTL_MS = 10 * 60_000L
    private const val MIN_TTL_MS = 60_000L
    private const val MAX_TTL_MS = 60 * 60_000L
    private const val QUERY_TIMEOUT_SECONDS = 3L

    /**
     * The clients map is keyed by provider.ip, and query() looks each client up by that same key.
     */
    private val clients: Map<String, OkHttpClient> = providers.associate { provider ->
        provider.ip to OkHttpClient.Builder()
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    return if (hostname.equals(provider.host, ignoreCase = true)) {
                        // This returns the provider's configured ip for its own host instead of
                        // resolving the name.
                        listOf(InetAddress.getByName(provider.ip))
                    } else {
                        // Any other host resolves to an empty list, so this client cannot connect
                        // anywhere except its provider.
                        emptyList()
                    }
                }
            })
            .connectTimeout(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val systemAddresses = try {
            InetAddress.getAllByName(hostname).filter { it.isUsableAddress() }
        } catch (e: Exception) {
            emptyList()
        }
        if (systemAddresses.isNotEmpty()) return systemAddresses

        readCache(hostname)?.let { return it }

        for (provider in providers) {
            // A null result means a transport, HTTP, status or parse failure, so the loop moves on
            // to the next provider.
            val r = query(provider, hostname) ?: continue
            // An empty answer, such as a successful reply with no A records, is neither cached nor
            // returned.
            if (r.ips.isNotEmpty()) {
                writeCache(hostname, r.ips, r.ttlMs)
                Log.w(TAG, "DoH fallback ok: $hostname -> ${r.ips.joinToString()} (${provider.name})")
                return r.ips
            }
        }

        throw UnknownHostException("$hostname: system DNS unusable and DoH failed")
    }

    private fun query(provider: Provider, hostname: String): QueryResult? {
        val encoded = URLEncoder.encode(hostname, "UTF-8")
        // The query asks only for A records, so a host with only IPv6 addresses never resolves
        // through this fallback.
        val url = "https://${provider.host}/resolve?name=$encoded&type=A"
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/dns-json")
            .build()
        val client = clients[provider.ip] ?: return null
        return try {
            // Exceptions thrown inside parseResponse, including malformed JSON, are caught below
            // and turn into null.
            client.newCall(req).execute().use { resp ->
                parseResponse(resp)
            }
        } catch (e: Exception) {
            Log.w(TAG, "${provider.name}@${provider.ip} failed: ${e.message}")
            null
        }
    }

    private fun parseResponse(resp: Response): QueryResult? {
        if (!resp.isSuccessful) return null
        val body = resp.body?.string() ?: return null
        val root = JSONObject(body)
        // A missing Status field defaults to -1 and is treated as a failure; only 0 (NOERROR) is
        // accepted.
        if (root.optInt("Status", -1) != 0) return null
        val answers = root.optJSONArray("Answer") ?: return QueryResult(emptyList(), DEFAULT_TTL_MS)
        val ips = ArrayList<InetAddress>()
        var ttlMs = Long.MAX_VALUE
        for (i in 0 until answers.length()) {
            val ans = answers.optJSONObject(i) ?: continue
            // Other record types, such as CNAME, are skipped, and only the A records in the chain
            // are kept.
            if (ans.optInt("type", -1) != 1) continue  // type=1 == A
            val addr = parseNumericIp(ans.optString("data")) ?: continue
            if (addr !in ips) ips.add(addr)
            val ansTtlSeconds = ans.optInt("TTL", 0)
            // Zero or missing TTLs are ignored, and the smallest positive TTL wins. For example,
            // TTLs of 300 and 120 give 120000 ms, and writeCache then clamps that value to between
            // 1 minute and 1 hour.
            if (ansTtlSeconds > 0) ttlMs = minOf(ttlMs, ansTtlSeconds * 1000L)
        }
        return QueryResult(ips, if (ttlMs == Long.MAX_VALUE) DEFAULT_TTL_MS else ttlMs)
    }

    private fun parseNumericIp(text: String): InetAddress? {
        if (text.isBlank()) return null
        val parts = text.split('.')
        if (parts.size != 4) return null
        // The checks reject text such as "1.2.3" or "a.b.c.d", so getByName only ever sees a
        // dotted-quad literal.
        if (parts.any { it.isEmpty() || it.length > 3 || it.any { ch -> !ch.isDigit() } }) return null
        if (parts.any { it.toIntOrNull() !in 0..255 }) return null
        return runCatching { InetAddress.getByName(text) }.getOrNull()
    }

    private fun InetAddress.isUsableAddress(): Boolean {
        return !isLoopbackAddress && !isAnyLocalAddress
    }

    private fun readCache(hostname: String): List<InetAddress>? {
        val entry = cache[hostname] ?: return null
        // Expired entries are removed lazily here on read and are never swept in the background.
        if (System.currentTimeMillis() > entry.expireAt) {
            cache.remove(hostname)
            return null
        }
        return entry.ips
    }

    private fun writeCache(hostname: String, ips: List<InetAddress>, ttlMs: Long) {
        val safeTtl = ttlMs.coerceIn(MIN_TTL_MS, MAX_TTL_MS)
        cache[hostname] = CacheEntry(ips, System.currentTimeMillis() + safeTtl)
    }

    private data class CacheEntry(val ips: List<InetAddress>, val expireAt: Long)
    private data class QueryResult(val ips: List<InetAddress>, val ttlMs: Long)
}
