/*
 * Downloads every page of ability security records, merges them by ability name and, once the last
 * page arrives, stores the full set under one cache key. The set goes both to storage and to the
 * repository's in-memory map. A page number mismatch, an empty middle page, a record count that
 * differs from the reported total, or more than 50 pages all throw, so partial data is never
 * saved.
 */
package app.bridge.permission

import android.content.Context
import aiapp.util.AiAppManifest

class AbilitySecurityLoader(private val manifest: AiAppManifest, private val context: Context) {
  suspend fun load(): Int {
    val apiKey = manifest.apiKey
    val entries = linkedMapOf<String, AbilitySecurity>()
    for (page in 1..50) {
      val data = AbilitySecurityRepository.parsePage(AbilitySecurityRepository.httpGet(AbilitySecurityRepository.buildUrl(page, apiKey)))
      require(data.current == page) { "abilitySecurity unexpected page" }
      // A repeated abilityName overwrites the earlier entry, so the later check counts unique
      // names only.
      data.records.forEach { entries[it.abilityName] = it }
      // This detects the last page, for example page 3 with size 20 covers 60 records, which is at
      // least a total of 55. The Long product avoids Int overflow, and clamping size to 1 keeps a
      // zero size from stalling the loop.
      if (data.current.toLong() * data.size.coerceAtLeast(1) >= data.total) {
        require(entries.size == data.total) { "abilitySecurity incomplete records" }
        val key = AbilitySecurityRepository.cacheKey(manifest.applicationId, manifest.apiKey)
        // Both the file save and the map update run while holding the repository object's monitor.
        synchronized(AbilitySecurityRepository) {
          AbilitySecurityRepository.saveEntries(context, key, entries.values)
          AbilitySecurityRepository.seedsByKey[key] = entries
        }
        return entries.size
      }
      require(data.records.isNotEmpty()) { "abilitySecurity incomplete page" }
    }
    error("abilitySecurity page limit exceeded")
  }
}
