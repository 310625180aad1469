/*
 * Reads an optional "appFunctions" object from a manifest, checks that its contract and entry are
 * relative paths with the right extensions, and maps such paths to files under an app root.
 * resolve repeats the path check, then compares canonical paths.
 */
package com.zenlavan.bundlekit

import java.io.File
import org.json.JSONObject

/** Optional local function contract for an installed app-bundle. */
data class AppFunctionsSpec(val contract: String, val entry: String) {
    fun toJson(): JSONObject = JSONObject().put("contract", contract).put("entry", entry)

    companion object {
        fun fromManifest(manifest: JSONObject): AppFunctionsSpec? {
            if (!manifest.has("appFunctions")) return null
            val value = manifest.getJSONObject("appFunctions")
            val contract = safePath(value.getString("contract"))
            require(contract.endsWith(".json"))
            val entry = safePath(value.getString("entry"))
            require(entry.endsWith(".js"))
            return AppFunctionsSpec(contract, entry)
        }

        fun safePath(path: String): String {
            require(path.isNotBlank() && path.length <= 240 && !path.contains('\\') && !path.contains(':')) { "Invalid function resource path" }
            // A leading "/" or "a//b" yields an empty segment, and "../x" or ".hidden" starts with
            // a dot, so all are rejected.
            path.split('/').forEach { require(it.isNotEmpty() && !it.startsWith('.')) { "Function resource must stay inside its app" } }
            return path
        }

        fun resolve(root: File, path: String): File {
            safePath(path)
            val parent = root.canonicalFile
            val child = File(parent, path).canonicalFile
            // The trailing separator stops "/apps/foo2" passing as inside "/apps/foo", and it also
            // rejects the root itself.
            require(child.path.startsWith("${parent.path}${File.separator}")) { "Function resource escapes its app" }
            return child
        }
    }
}
