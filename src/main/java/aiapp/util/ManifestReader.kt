/*
 * Turns manifest.json text into an AiAppManifest and finds the asset directory that holds it.
 * resolveAssetDir probes assets to settle the directory; readManifest opens the packaged manifest
 * and delegates to parseManifest, which also parses text read from private bundle directories.
 * Only applicationId is required; every other field falls back to a default.
 */
package aiapp.util

import android.app.Application
import android.content.Context
import app.bridge.permission.UrlPolicy
import com.zenlavan.bundlekit.AppFunctionsSpec
import org.json.JSONObject
import kotlin.sequences.asSequence

/** manifest.json 解析。 */
object ManifestReader {
    /**
     * 解析配置的 asset 目录：目录下已有 manifest.json 时原样返回；
     * 否则在只有一层外壳目录时进入该目录。
     */
    fun resolveAssetDir(app: Application, configured: String): String {
        // Whitespace is trimmed first, then slashes, so " /app/ " becomes "app".
        val trimmed = configured.trim().trim('/')
        // The manifest is probed by opening it; any exception counts as absent.
        fun hasManifest(path: String) = runCatching {
            app.assets.open("$path/manifest.json").close()
            true
        }.getOrDefault(false)
        if (hasManifest(trimmed)) return trimmed
        // 单层外壳（`<wrapper>/manifest.json`）自动进入；
        // 更深层或歧义目录不猜，保持配置原值。
        return if ('/' !in trimmed) {
            // A failed listing counts as empty. singleOrNull gives null for zero or several
            // non-blank entries, so only a lone entry is used: "app" holding just "v1" resolves to
            // "app/v1", and the entry is taken as it stands.
            val parents = runCatching { app.assets.list(trimmed)}.getOrNull().orEmpty()
            parents.singleOrNull { it.isNotBlank() }?.let { "$trimmed/$it" } ?: trimmed
        } else {
            trimmed
        }
    }

    /**
     * Opening throws when the manifest is missing, and that error goes straight back to the
     * caller.
     */
    @JvmStatic
    fun readManifest(context: Context, assetRoot: String): AiAppManifest =
        context.assets.open("$assetRoot/manifest.json").bufferedReader().use { parseManifest(it.readText()) }

    /** Parse a manifest.json string. Shared by the packaged-asset and private-bundle paths. */
    fun parseManifest(text: String): AiAppManifest {
        // Malformed JSON makes JSONObject throw JSONException.
        val root = JSONObject(text)
        // The linked set keeps first-seen order and drops duplicates; blank entries are skipped
        // after trimming.
        val permissions = linkedSetOf<String>()
        root.optJSONArray("permissions")?.let { arr ->
            for (i in 0 until arr.length()) arr.optString(i)?.trim()?.let { if (it.isNotEmpty()) permissions.add(it) }
        }
        // getString throws when applicationId is missing. name defaults to applicationId,
        // versionCode, minShellVersion and privacyVersion to 1, and entry to index.html.
        return AiAppManifest(
            applicationId = root.getString("applicationId"),
            name = root.optString("name", root.getString("applicationId")),
            version = root.optString("version", "1.0.0"),
            versionCode = root.optInt("versionCode", 1),
            packageName = root.optString("packageName")
                .takeIf(String::isNotBlank),
            minShellVersion = root.optInt("minShellVersion", 1),
            privacyVersion = root.optInt("privacyVersion", 1),
            entry = root.optString("entry", "index.html"),
            description = root.optString("description"),
            permissions = permissions,
            contentSecurityPolicy = root.optString("csp").takeIf { it.isNotBlank() },
            orientation = root.optString("orientation", "portrait"),
            fullscreen = root.optBoolean("fullscreen", false),
            debugLog = root.optBoolean("debugLog", false),
            fileHashes = buildMap {
                // Entries in "files" with blank hash values are dropped after trimming.
                root.optJSONObject("files")?.let { f ->
                    f.keys().asSequence().forEach { k -> f.optString(k)?.trim()?.takeIf { it.isNotEmpty() }?.let { put(k, it) } }
                }
            },
            // 缺失时为空串。
            apiKey = root.opt("apiKey") as? String ?: "",
            debugUrl = (root.opt("debugUrl") as? String)?.trim()
                ?.takeIf { UrlPolicy.originOf(it) != null },
            appFunctions = AppFunctionsSpec.fromManifest(root),
        )
    }
}
