package aiapp.util

import java.net.URI
import java.net.URL
import java.net.URLDecoder

object AppLinkParser {
    fun parseAppLink(link: String?, expectedHost: String, appOrigin: String): AppLink? {
        val uri = runCatching { URI(link.orEmpty()) }.getOrNull() ?: return null
        if (!"stepxvibe".equals(uri.scheme, ignoreCase = true)) return null
        if (!"open".equals(uri.host, ignoreCase = true)) return null
        if (uri.path?.trimEnd('/') != "/$expectedHost") return null
        // Parameters are split on the raw query and decoded per pair. A name without "=" maps to
        // "", and for a repeated name the last value wins.
        val params = uri.rawQuery
            .orEmpty()
            .split('&')
            .mapNotNull {
                val name = it.substringBefore('=')
                if (name.isEmpty()) null else {
                    name to (if ('=' in it) it.substringAfter('=') else "")
                }
            }
            .associate {
                // A malformed percent escape throws out of this method instead of returning null.
                URLDecoder.decode(it.first, "UTF-8") to URLDecoder.decode(it.second, "UTF-8")
            }
        val targetRaw = params["url"]?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val base = runCatching { URL(appOrigin) }.getOrNull() ?: return null
        // A relative url such as "/page" is resolved to the origin plus "/page", and an absolute
        // one is kept as given.
        val target = runCatching { URL(base, targetRaw) }.getOrNull() ?: return null
        if (!sameOrigin(base, target)) return null
        val targetUrl = target.toString()
        return AppLink(targetUrl, params["from"]?.takeIf { it.isNotBlank() })
    }

    private fun sameOrigin(base: URL, target: URL): Boolean =
        base.protocol.equals(target.protocol, ignoreCase = true) &&
            base.host.equals(target.host, ignoreCase = true) &&
            effectivePort(base) == effectivePort(target)

    private fun effectivePort(url: URL): Int =
        if (url.port == -1) url.defaultPort else url.port
}
