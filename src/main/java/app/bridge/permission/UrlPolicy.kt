/*
 * Pure checks of URL strings against one expected host, where any string java.net.URI cannot parse
 * counts as rejected. resolveAllowedUrl is the core gate, and isAllowedHost reuses it for a
 * yes-or-no answer. isNavigationAllowed adds a literal prefix test, a shared last-two-labels
 * domain test through baseDomain, and a caller-supplied prefix. originOf separately reduces an
 * http or https URL to its scheme, host and optional port.
 */
package app.bridge.permission

import java.net.URI
import java.util.Locale

/**
 * URL 与域名校验用的纯函数。
 */
object UrlPolicy {

    /**
     * 要求 https 且 host 与给定 host 相同（忽略大小写），否则返回 null；
     * 路径以 /aiapp/、/sdk/、/media/ 开头时返回原 URL，否则返回 fallback。
     */
    fun resolveAllowedUrl(url: String, host: String, fallback: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() != "https") return null
        val h = uri.host?.takeIf { it.isNotBlank() } ?: return null
        if (!h.equals(host, ignoreCase = true)) return null
        val path = uri.path.orEmpty()
        return if (path.startsWith("/aiapp/") || path.startsWith("/sdk/") || path.startsWith("/media/")) {
            url
        } else {
            fallback
        }
    }

    /**
     * URL 是否为给定 host 下的 https 地址。
     */
    fun isAllowedHost(url: String, host: String): Boolean {
        // A passing URL always yields itself or the non-null fallback, so the result depends only
        // on scheme and host, never on the path.
        return resolveAllowedUrl(url, host, "https://$host/") != null
    }

    /**
     * 放行 about:blank、给定 host 下的 https 地址、与 host 最后两段相同的 https 子域，
     * 以及以 allowedPrefix 开头且在 '/'、'?'、'#' 或结尾处断开的 URL。
     */
    fun isNavigationAllowed(url: String, host: String, allowedPrefix: String?): Boolean {
        if (url.startsWith("about:blank")) return true
        // This literal check runs before any parsing and is case-sensitive about the host.
        if (url.startsWith("https://$host/") || url == "https://$host") return true
        val uri = runCatching { URI(url) }.getOrNull()
        if (uri != null && uri.scheme?.lowercase() == "https") {
            val h = uri.host?.takeIf { it.isNotBlank() }
            if (h != null) {
                val base = baseDomain(host)
                val hb = baseDomain(h)
                // For example, host a.example.com and a URL host of b.example.com both reduce to
                // example.com and pass.
                if (base != null && hb != null && base == hb) return true
            }
        }
        if (!allowedPrefix.isNullOrBlank() && url.startsWith(allowedPrefix)) {
            if (url.length == allowedPrefix.length) return true
            val next = url[allowedPrefix.length]
            if (next == '/' || next == '?' || next == '#') return true
        }
        return false
    }

    /** 取最后两段作为公共后缀；不足两段返回 null */
    fun baseDomain(h: String): String? {
        val parts = h.lowercase().trim('.').split('.').filter { it.isNotEmpty() }
        if (parts.size < 2) return null
        return parts.takeLast(2).joinToString(".")
    }

    /**
     * 取 http/https URL 的来源。
     * 格式：`<scheme>://<host>` 或 `<scheme>://<host>:<port>`。
     */
    fun originOf(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return null
        val h = uri.host?.takeIf { it.isNotBlank() } ?: return null
        val port = uri.port
        return if (port == -1) "$scheme://$h" else "$scheme://$h:$port"
    }
}
