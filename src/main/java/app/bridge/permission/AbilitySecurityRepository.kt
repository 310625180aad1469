/*
 * Decides which security prompt an ability needs, using per-project records kept in shared
 * preferences and a bundled seed file. launchRefresh starts a background refresh once per
 * application-id/API-key pair, while optionsFor and findEntry read the stored map, falling back to
 * the seed. seedsByKey and seedCache are filled lazily under a lock and then reused for the rest
 * of the process. The persistence, URL, HTTP and page-parsing helpers are public so other code can
 * fetch pages and store them under cacheKey.
 */
package app.bridge.permission

import android.content.Context
import android.util.Log
import aiapp.util.AiAppManifest
import com.zenlavan.container.R
import com.zenlavan.container.WebContainerActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.bridge.permission.JsonStrings.optStringOrNull
import org.json.JSONObject

internal object AbilitySecurityRepository {
    private const val PAGE_SIZE = 20
    private const val BASE_URL = "https://services.example/api/ability/v1/channel/abilitySecurity"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val seedsByKey = ConcurrentHashMap<String, Map<String, AbilitySecurity>>()
    /**
     * Keys that have already started a refresh, so each project is refreshed at most once per
     * process.
     */
    private val launchedKeys = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var seedCache: Map<String, AbilitySecurity>? = null

    private val levelPattern = Regex("^[Dd](\\d)")

    fun launchRefresh(context: Context, config: AiAppManifest) {
        // Set.add returns false for a key already present, so repeated calls for the same project
        // return here without launching.
        if (config.apiKey.isBlank() || !launchedKeys.add(cacheKey(config.applicationId, config.apiKey))) return
        // The application context is kept so the coroutine does not hold on to the calling
        // activity.
        val appContext = context.applicationContext
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { AbilitySecurityLoader(config, appContext).load() }
            }.onSuccess { Log.i("Capsule", "ability security refreshed count=$it") }
                .onFailure { Log.w("Capsule", "ability security refresh failed type=${it.javaClass.simpleName}") }
        }
    }

    /**
     * Maps an entry to a prompt: no entry or redLine 1 gives TWO_OPTIONS; otherwise "D2" gives
     * PASS, "d4" gives THREE_OPTIONS, and an unparsable level or a digit from 5 to 9 gives
     * TWO_OPTIONS.
     */
    fun optionsFor(activity: WebContainerActivity, config: AiAppManifest, abilityName: String): SecurityOption {
        val entry = findEntry(activity, config, abilityName) ?: return SecurityOption.TWO_OPTIONS
        if (entry.redLine == 1) return SecurityOption.TWO_OPTIONS
        return when (parseLevel(entry.dataLevel)) {
            0, 1, 2 -> SecurityOption.PASS
            3, 4 -> SecurityOption.THREE_OPTIONS
            else -> SecurityOption.TWO_OPTIONS
        }
    }

    fun findEntry(activity: WebContainerActivity, config: AiAppManifest, abilityName: String): AbilitySecurity? {
        // Names are trimmed, so " camera " and "camera" match the same record.
        val key = abilityName.trim()
        val cache = seedsByKey[cacheKey(config.applicationId, config.apiKey)]
            ?: synchronized(this) {
                seedsByKey[cacheKey(config.applicationId, config.apiKey)]
                    ?: loadCached(activity, cacheKey(config.applicationId, config.apiKey))
                        .also { seedsByKey[cacheKey(config.applicationId, config.apiKey)] = it }
            }
        // A name missing from the project records is looked up in the bundled seed.
        return cache[key] ?: loadSeed(activity)[key]
    }

    /**
     * Returns an empty map when nothing is stored under the key or the stored JSON cannot be
     * parsed.
     */
    fun loadCached(activity: WebContainerActivity, key: String): Map<String, AbilitySecurity> {
        val json = activity.applicationContext
            .getSharedPreferences("capsule_ability_security", Context.MODE_PRIVATE)
            .getString(key, null) ?: return emptyMap()
        return runCatching { parseEntries(json) }
            .onFailure { Log.w("Capsule", "ability security cache unreadable", it) }
            .getOrDefault(emptyMap())
    }

    fun saveEntries(context: Context, key: String, entries: Collection<AbilitySecurity>) {
        val preferences = context.applicationContext
            .getSharedPreferences("capsule_ability_security", Context.MODE_PRIVATE)
        val json = JSONObject()
        // Entries are keyed by abilityName, so a later entry with the same name replaces an
        // earlier one.
        entries.forEach { entry ->
            json.put(entry.abilityName, JSONObject()
                .put("dataLevel", entry.dataLevel)
                .put("appName", entry.appName)
                .put("redLine", entry.redLine))
        }
        // apply() writes asynchronously; findEntry keeps using a map already held in seedsByKey.
        preferences.edit().putString(key, json.toString()).apply()
    }

    fun cacheKey(applicationId: String, apiKey: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("$applicationId\u0000$apiKey".toByteArray())
        // The key is the prefix followed by 64 lowercase hex characters of the SHA-256 digest.
        return "project_records_v1_" + bytes.joinToString("") { "%02x".format(it) }
    }

    private fun loadSeed(activity: WebContainerActivity): Map<String, AbilitySecurity> {
        // Volatile fast path; the lock below makes sure the raw resource is read only once.
        seedCache?.let { return it }
        return synchronized(this) {
            seedCache ?: readSeed(activity).also { seedCache = it }
        }
    }

    private fun readSeed(activity: WebContainerActivity): Map<String, AbilitySecurity> =
        runCatching {
            val text = activity.resources.openRawResource(R.raw.ability_security_seed)
                .bufferedReader().use { it.readText() }
            // If two records share a name, associateBy keeps the last one.
            parsePage(text).records.associateBy { it.abilityName }
        }.onFailure { Log.w("Capsule", "ability security seed unreadable", it) }
            .getOrDefault(emptyMap())

    private fun parseEntries(json: String): Map<String, AbilitySecurity> {
        val root = JSONObject(json)
        val entries = linkedMapOf<String, AbilitySecurity>()
        // Values that are not JSON objects are skipped; the linked map keeps the JSON key order.
        root.keys().forEach { key ->
            val item = root.optJSONObject(key) ?: return@forEach
            entries[key] = AbilitySecurity(
                abilityName = key,
                dataLevel = optStringOrNull("dataLevel", item),
                appName = optStringOrNull("appName", item),
                redLine = optStringOrNull("redLine", item)?.toIntOrNull(),
            )
        }
        return entries
    }

    fun buildUrl(pageNum: Int, apiKey: String): String {
        // Both checks throw before any request is made.
        if (apiKey.isBlank()) throw IllegalArgumentException("Ability API key is missing")
        if (pageNum < 1) throw IllegalArgumentException("Invalid ability security page")
        val encodedKey = URLEncoder.encode(apiKey, Charsets.UTF_8.name())
        return "$BASE_URL?api_key=$encodedKey&pageNum=$pageNum&pageSize=$PAGE_SIZE"
    }

    fun httpGet(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            doInput = true
            // Redirects are not followed, so a 3xx status fails the 2xx check below.
            instanceFollowRedirects = false
        }
        return try {
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            // Error bodies come from errorStream, which may be null; a missing stream gives an
            // empty body.
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Any status outside 200..299 throws after the body has been read; the connection is
            // still closed in finally.
            if (status !in 200..299) throw IllegalArgumentException("abilitySecurity http=$status")
            body
        } finally {
            connection.disconnect()
        }
    }

    fun parsePage(text: String): Page {
        val root = JSONObject(text)
        val code = root.optInt("code", -1)
        // The JSON envelope must report code 200; a missing code counts as -1 and throws.
        if (code != 200) throw IllegalArgumentException("abilitySecurity code=$code msg=${root.optString("msg")}")
        // A response without data gives an empty page whose current value is 1.
        val data = root.optJSONObject("data") ?: return Page(emptyList(), 1, 0, 0)
        val records = data.optJSONArray("records")
        val entries = buildList {
            for (index in 0 until (records?.length() ?: 0)) {
                val item = records?.optJSONObject(index) ?: continue
                // Records whose trimmed abilityName is empty are dropped.
                val name = item.optString("abilityName").trim()
                if (name.isNotEmpty()) add(AbilitySecurity(
                    abilityName = name,
                    dataLevel = optStringOrNull("dataLevel", item),
                    appName = optStringOrNull("appName", item),
                    redLine = optStringOrNull("redLine", item)?.toIntOrNull(),
                ))
            }
        }
        // When size or total are absent, both fall back to the number of records kept.
        return Page(entries, data.optInt("current", 1), data.optInt("size", entries.size),
            data.optInt("total", entries.size))
    }

    /**
     * Only the first digit after a leading D or d is read: "D12" gives 1, and "L3" or null gives
     * null.
     */
    fun parseLevel(value: String?): Int? =
        levelPattern.find(value?.trim().orEmpty())?.groupValues?.getOrNull(1)?.toIntOrNull()
}
