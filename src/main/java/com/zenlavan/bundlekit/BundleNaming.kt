/*
 * Builds and parses raw and signed bundle file names, each being an application ID plus a fixed
 * suffix.
 */
package com.zenlavan.bundlekit

/**
 * 产物命名约定：
 * - raw（未签名）：`{applicationId}-bundle-raw.zip`
 * - signed（已签名）：`{applicationId}-bundle-signed.zip`
 */
object BundleNaming {
    const val RAW_SUFFIX = "-bundle-raw.zip"
    const val SIGNED_SUFFIX = "-bundle-signed.zip"

    fun rawFileName(applicationId: String): String = "$applicationId$RAW_SUFFIX"

    fun signedFileName(applicationId: String): String = "$applicationId$SIGNED_SUFFIX"

    /**
     * 从 URL 文件名或路径取文件名，识别 `-bundle-raw.zip` / `-bundle-signed.zip` 并返回 applicationId。
     */
    fun applicationIdFromFileName(fileName: String): String? {
        // Both slash styles are stripped. For example, "dl/app-bundle-signed.zip" gives "app",
        // while a name that is only the suffix gives null because the remaining ID is blank.
        val name = fileName.substringAfterLast('/').substringAfterLast('\\')
        return when {
            name.endsWith(SIGNED_SUFFIX) -> name.removeSuffix(SIGNED_SUFFIX).takeIf { it.isNotBlank() }
            name.endsWith(RAW_SUFFIX) -> name.removeSuffix(RAW_SUFFIX).takeIf { it.isNotBlank() }
            else -> null
        }
    }

    /**
     * The endsWith test runs on the whole remaining string, so backslash paths ending in the
     * suffix also match.
     */
    fun isRawBundle(fileName: String): Boolean =
        fileName.substringAfterLast('/').endsWith(RAW_SUFFIX)

    fun isSignedBundle(fileName: String): Boolean =
        fileName.substringAfterLast('/').endsWith(SIGNED_SUFFIX)
}
