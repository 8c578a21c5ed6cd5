/*
 * Resolves host names for OkHttp, first through the system resolver and, when that fails or the
 * host is registered as contaminated, through a fallback that checks a ten-minute in-memory cache,
 * then a fixed IP registered for the host, then names fetched from the configured HTTPS DNS URL. A
 * second URL feeds getProtectDomain, which maps a host to an alternate https domain cached the
 * same way. The contaminated-host map and both caches live across calls and are guarded by one
 * ReentrantLock. The lock is released before any network call and taken again to store results.
 */
package okhttp3

import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.webkit.URLUtil
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Pattern

/**
 * 支持HttpsDNS兜底解析的Dns实现
 */
class VcDns(httpsDnsHost: String?, domainDataUrl: String?, private val debug: Boolean) : Dns {

    /**
     * Base for cache entries: holds the creation time in milliseconds, and each subclass decides
     * validity from it plus its own payload.
     */
    abstract class AbsCachedLimit protected constructor(protected val mCachedTime: Long) {

        abstract fun valid(): Boolean

        companion object {
            // 缓存最长时间：10分钟
            val MAX_CACHE_TIME = 10 * 60 * 1000L
        }
    }

    class VcCachedAddress(val address: List<InetAddress>, time: Long) : AbsCachedLimit(time) {

        override fun valid(): Boolean {
            // Valid only while the list is non-empty and no more than MAX_CACHE_TIME has passed;
            // e.g. stored at 1,000 ms, still valid at 601,000 ms, stale at 601,001 ms.
            return address.size > 0 && System.currentTimeMillis() - mCachedTime <= MAX_CACHE_TIME
        }
    }

    class VcCachedDomain(val domain: String, time: Long) : AbsCachedLimit(time) {

        override fun valid(): Boolean {
            // Same age rule as cached addresses; an empty domain is never treated as valid.
            return !TextUtils.isEmpty(domain)
                && System.currentTimeMillis() - mCachedTime <= MAX_CACHE_TIME
        }
    }

    class VcUnknownHostException(msg: String?) : UnknownHostException(msg)

    /**
     * Thrown and caught only inside lookup, to send a contaminated host straight to the fallback
     * path.
     */
    class SimulateNoDnsException : Exception()

    // 被污染的host
    private val mContaminatedHostMap = HashMap<String, String>()

    // 域名池
    private val mDomainMap = SparseArray<VcCachedDomain>()

    // 域名地址
    private val mHttpsDnsHost: String?

    private val mDomainDataUrl: String?

    private val mLocker = ReentrantLock()

    // DNS 缓存
    private val mDnsCache = SparseArray<VcCachedAddress>()

    private val mIpPattern = Pattern.compile("(\\d*\\.){3}\\d*")

    init {
        mHttpsDnsHost = if (URLUtil.isNetworkUrl(httpsDnsHost)) httpsDnsHost else null
        mDomainDataUrl = if (URLUtil.isNetworkUrl(domainDataUrl)) domainDataUrl else null
    }

    private fun isIP(host: String?): Boolean {
        if (host == null) {
            return false
        }
        val matcher = mIpPattern.matcher(host)
        return matcher.find()
    }

    /**
     * 自定义DNS配置
     */
    fun addContaminatedDns(hostname: String?, ip: String?) {
        // IP不为空的时候，校验IPv4
        if (!(mHttpsDnsHost != null && !TextUtils.isEmpty(hostname) && ip == null || isIP(ip))) {
            // Reached unless ip passes isIP, or an HTTPS DNS host is set with a non-empty hostname
            // and a null ip.
            return
        }
        try {
            mLocker.lock()
            // Key and value are round-tripped through UTF-8; a null ip is stored as "", which
            // still marks the host contaminated but gives findAddress no fixed IP to resolve.
            // Exceptions are swallowed and the lock is released in every case.
            mContaminatedHostMap[String(hostname!!.toByteArray(charset("UTF-8")), charset("UTF-8"))] = if (ip == null) "" else String(ip.toByteArray(charset("UTF-8")), charset("UTF-8"))
        } catch (e: Exception) {
        } finally {
            mLocker.unlock()
        }
    }

    /**
     * 是否是被污染严重的Host
     */
    fun hasContaminatedHost(host: String): Boolean {
        // Without an HTTPS DNS host no host counts as contaminated, so lookup never bypasses the
        // system resolver.
        if (mHttpsDnsHost == null) {
            return false
        }
        if (TextUtils.isEmpty(host)) {
            return false
        }
        // Hosts that pass isIP are never diverted.
        if (isIP(host)) {
            return false
        }
        return try {
            mLocker.lock()
            // Presence of the key decides, even when the stored IP is empty.
            mContaminatedHostMap[host] != null
        } catch (e: Exception) {
            log(e.message)
            false
        } finally {
            mLocker.unlock()
        }
    }

    fun getProtectDomain(host: String): String? {
        if (TextUtils.isEmpty(host)) {
            return null
        }
        var selectedProtectDomain: String? = null
        val hashCode = host.hashCode()
        try {
            mLocker.lock()
            // A cached domain is used only while valid; a stale entry stays in the map until a new
            // one is stored.
            mDomainMap.get(hashCode)?.let { if (it.valid()) selectedProtectDomain = it.domain }
        } finally {
            mLocker.unlock()
        }

        if (selectedProtectDomain == null) {
            // On a miss the lock is released while the domain-data URL is queried, then taken
            // again to store the result.
            findAddress(mDomainDataUrl, host)?.let {
                if (it.isNotEmpty()) {
                    try {
                        mLocker.lock()
                        val now = System.currentTimeMillis()
                        for (newDomain in it) {
                            selectedProtectDomain = if (URLUtil.isNetworkUrl(newDomain)) newDomain else "https://$newDomain"
                            if (!TextUtils.isEmpty(selectedProtectDomain)) {
                                mDomainMap.append(hashCode, VcCachedDomain(selectedProtectDomain as String, now))
                                break
                            }
                        }
                    } finally {
                        mLocker.unlock()
                    }
                }
            }
        }
        // Null when the host is empty or nothing valid was cached or fetched.
        return selectedProtectDomain
    }

    /**
     * dns解析
     */
    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        var addressList: List<InetAddress> = ArrayList()
        var originFailed = true
        var byHttpsDNS = false
        try {
            if (hasContaminatedHost(hostname)) {
                throw VcDns.SimulateNoDnsException()
            }
            addressList = Arrays.asList<InetAddress>(*InetAddress.getAllByName(hostname))
            // Only reached when system resolution succeeded, so the fallback is skipped.
            originFailed = false
        } catch (ignored: VcDns.SimulateNoDnsException) {
            // ignore
        } catch (ignored: UnknownHostException) {
            // ignore
        } catch (e: NullPointerException) {
            // 部分系统dns解析时会抛出空指针异常
            val exception: UnknownHostException = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
            // Some systems throw NullPointerException during resolution; it is rethrown as
            // UnknownHostException with the original as cause, and no fallback is tried.
            exception.initCause(e)
            throw exception
        }
        if (originFailed) {
            // An empty list from the fallback is returned as is, not thrown.
            addressList = findAddress(hostname)
            byHttpsDNS = true
        }
        // The debug log starts with "HttpsDNS" for fallback results or "NoHttpsDNS" for system
        // results, then one "host >> address" line per entry.
        if (debug) {
            val sb = StringBuilder()
            if (!byHttpsDNS) {
                sb.append("No")
            }
            sb.append("HttpsDNS 解析:")
            var i = 0
            val sizei = addressList.size
            while (i < sizei) {
                val address = addressList[i]
                i++
                if (address != null) {
                    sb.append(address.hostName)
                    sb.append(" >> ")
                    sb.append(address.hostAddress)
                    sb.append("\r\n")
                }
            }
            log(sb.toString())
        }
        if (addressList == null) {
            throw VcDns.VcUnknownHostException("Broken system behaviour for dns lookup of $hostname")
        }
        return addressList
    }

    private fun findAddress(sourceHost: String): List<InetAddress> {

        // 内存缓存 -> HttpsDNS
        var addressList: List<InetAddress>? = null
        // Keyed by the host string's hashCode, as in the domain cache.
        val hashCode = sourceHost.hashCode()
        try {
            mLocker.lock()
            mDnsCache[hashCode]?.let {
                if (it.valid()) addressList = it.address
            }
            // An IP registered with the host in addContaminatedDns is used as it stands.
            mContaminatedHostMap[sourceHost]?.let {
                // A valid cached list wins; otherwise a non-empty registered IP is resolved with
                // getAllByName, which parses a literal address without a query. This result is not
                // cached.
                if (addressList == null && it.isNotEmpty()) addressList = Arrays.asList(*InetAddress.getAllByName(it))
            }
        } finally {
            mLocker.unlock()
        }
        if (addressList == null) {
            // Only when both miss is the HTTPS DNS URL queried, outside the lock.
            findAddress(mHttpsDnsHost, sourceHost)?.let {
                if (it.isNotEmpty()) {

                    // 使用系统的dns解析器
                    for (value in it) {
                        try {
                            // Each returned name is resolved in order with the system resolver;
                            // failures are logged and the next name is tried, and the first
                            // non-empty result ends the loop.
                            addressList = Dns.SYSTEM.lookup(value)
                        } catch (ignored: UnknownHostException) {
                            log(ignored.message)
                        } catch (ignored: NullPointerException) {
                            log(ignored.message)
                        }
                        if (!addressList.isNullOrEmpty()) {
                            break
                        }
                    }
                    val now = System.currentTimeMillis()
                    addressList?.let {
                        if (it.isNotEmpty()) {
                            try {
                                mLocker.lock()
                                // Only non-empty fallback results are cached, stamped with the
                                // time after resolution finished.
                                mDnsCache.append(hashCode, VcCachedAddress(it, now))
                            } finally {
                                mLocker.unlock()
                            }
                        }
                    }
                }
            }
        }
        // Never null: a miss everywhere yields an empty list.
        return addressList ?: ArrayList()
    }

    /**
     * Fetches the URL with a fresh client that follows redirects, including between HTTP and
     * HTTPS, and bypasses the HTTP cache; returns null at once for a non-network URL or a null
     * hostname.
     */
    private fun findAddress(url: String?, hostname: String?): Array<String>? {
        if (!URLUtil.isNetworkUrl(url) || hostname == null) {
            return null
        }
        val newClient = okhttp3.OkHttpClient.Builder()
            .followSslRedirects(true) // 支持HTTP与HTTPS之间的重定向
            .followRedirects(true) // 支持重定向
            .build()
        val request = Request.Builder()
        request.url(url!!)
        request.cacheControl(okhttp3.CacheControl.FORCE_NETWORK)

        try {
            // The response is closed straight away, and any failure is only logged.
            newClient.newCall(request.build()).execute().close()
        } catch (e: Exception) {
            log(e.message)
        }
        return null
    }

    /**
     * Logs under the tag VcDns, only in debug mode and only for non-null messages.
     */
    private fun log(msg: String?) {
        if (debug && msg != null) {
            Log.d("VcDns", msg)
        }
    }


}
