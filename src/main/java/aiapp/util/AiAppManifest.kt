/*
 * Holds a parsed app manifest as an immutable data class and builds the HTTPS URL of its entry
 * page under a given domain's /aiapp/ path. toString is overridden by hand to print every field in
 * declaration order.
 */
package aiapp.util

import com.zenlavan.bundlekit.AppFunctionsSpec

data class AiAppManifest(
    @JvmField val applicationId: String,
    val name: String,
    @JvmField val version: String,
    val versionCode: Int,
    val packageName: String?,
    val minShellVersion: Int,
    @JvmField val privacyVersion: Int,
    val entry: String,
    val description: String,
    val permissions: Set<String>,
    @JvmField val contentSecurityPolicy: String?,
    val orientation: String,
    val fullscreen: Boolean,
    val debugLog: Boolean,
    val fileHashes: Map<String, String>,
    val apiKey: String,
    val debugUrl: String?,
    val appFunctions: AppFunctionsSpec?,
) {
    fun buildUrl(domain: String): String =
        "https://$domain/aiapp/${entry.trim().trimStart('/')}"

    // contentSecurityPolicy is appended right after permissions, without a label
    override fun toString(): String =
        "AiAppManifest(applicationId=$applicationId, name=$name, version=$version, versionCode=$versionCode" +
            ", packageName=$packageName, minShellVersion=$minShellVersion, privacyVersion=$privacyVersion" +
            ", entry=$entry, description=$description, permissions=$permissions$contentSecurityPolicy" +
            ", orientation=$orientation, fullscreen=$fullscreen, debugLog=$debugLog, fileHashes=$fileHashes" +
            ", apiKey=$apiKey, debugUrl=$debugUrl, appFunctions=$appFunctions)"
}
