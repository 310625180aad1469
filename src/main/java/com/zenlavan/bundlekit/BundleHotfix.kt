/*
 * Manages a store root that holds an incoming bundle file, a temporary unpack directory, and the
 * current and previous extracted directories. applyIncoming unpacks and verifies the incoming file
 * into staging through BundleArchive. It checks the package name, the optional application ID, a
 * version floor and an optional content check, then backs up current into previous and copies
 * staging into current. Any exception deletes the incoming file and staging and returns a failed
 * HotfixResult that points at whichever directory still has a manifest. resolve and
 * currentIdentity both look at current first, then previous.
 */
package com.zenlavan.bundlekit

import java.io.File

/**
 * ZIP 热更：`current` / `previous` 目录。
 */
object BundleHotfix {
    const val INCOMING_NAME = "incoming.bundle"
    const val CURRENT_DIR = "current"
    const val PREVIOUS_DIR = "previous"
    const val CURRENT_BUNDLE = "current.bundle"
    const val PREVIOUS_BUNDLE = "previous.bundle"

    fun incomingFile(root: File): File = File(root, INCOMING_NAME)

    fun currentBundle(root: File): File = File(root, CURRENT_BUNDLE)

    fun previousBundle(root: File): File = File(root, PREVIOUS_BUNDLE)

    fun currentDir(root: File): File = File(root, CURRENT_DIR)

    fun previousDir(root: File): File = File(root, PREVIOUS_DIR)

    /** 返回根目录本身 */
    fun storeDir(root: File): File = root

    fun applyIncoming(
        root: File,
        expectedPackageName: String,
        expectedApplicationId: String? = null,
        currentVersionCode: Int? = null,
        validateContent: ((appDir: File) -> Unit)? = null,
    ): HotfixResult {
        val incoming = incomingFile(root)
        val current = currentDir(root)
        if (!incoming.isFile) {
            // A missing incoming file is not treated as an error. The result still reports the
            // installed identity and the current directory, even if that directory is empty.
            return HotfixResult(false, "no incoming bundle", currentIdentity(root), current)
        }
        return try {
            val staging = File(root, ".incoming-unpacked")
            // Clears leftovers from an earlier run so the unpack starts from an empty directory.
            staging.deleteRecursively()
            val verified = BundleArchive.unpack(incoming, staging)
            if (expectedPackageName != verified.identity.packageName) {
                throw BundleVerifyException(
                    "packageName mismatch: ${verified.identity.packageName} != $expectedPackageName",
                )
            }
            if (expectedApplicationId != null && expectedApplicationId != verified.identity.applicationId) {
                throw BundleVerifyException(
                    "applicationId mismatch: ${verified.identity.applicationId} != $expectedApplicationId",
                )
            }
            // The floor is the higher of the caller's code and the installed one. For example,
            // caller 5 and installed 7 give a floor of 7, so 7 is rejected and 8 is accepted. When
            // both are null, no version check runs.
            val floorVersion = maxVersionCode(currentVersionCode, currentIdentity(root)?.versionCode)
            if (floorVersion != null && verified.identity.versionCode <= floorVersion) {
                throw BundleVerifyException(
                    "versionCode ${verified.identity.versionCode} is not higher than $floorVersion",
                )
            }
            // The validator rejects a bundle by throwing, and the catch below handles that.
            validateContent?.invoke(verified.appDir)

            val previous = previousDir(root)
            // Only a current tree with a manifest is backed up, so a broken current never replaces
            // a good previous.
            if (current.hasManifest()) {
                previous.deleteRecursively()
                current.copyRecursively(previous, overwrite = true)
            }
            // Current is deleted before the copy. If the copy throws, current has no manifest, so
            // the catch falls back to previous.
            current.deleteRecursively()
            staging.copyRecursively(current, overwrite = true)
            staging.deleteRecursively()
            incoming.delete()
            currentBundle(root).delete()
            previousBundle(root).delete()

            HotfixResult(
                applied = true,
                reason = "applied ${verified.identity.version} (${verified.identity.versionCode})",
                identity = verified.identity,
                appDir = current,
            )
        } catch (ex: Exception) {
            // The incoming file is removed on failure too, so a rejected bundle is not applied
            // again on the next call.
            incoming.delete()
            File(root, ".incoming-unpacked").deleteRecursively()
            // Prefer current, then previous. If neither has a manifest, current is returned
            // anyway.
            val fallbackDir = when {
                current.hasManifest() -> current
                previousDir(root).hasManifest() -> previousDir(root)
                else -> current
            }
            HotfixResult(false, ex.message ?: "hotfix verify failed", currentIdentity(root), fallbackDir)
        }
    }

    /**
     * For example, (null, 3) gives 3, and all nulls or no arguments give null.
     */
    fun maxVersionCode(vararg codes: Int?): Int? =
        codes.filterNotNull().maxOrNull()

    fun resolve(root: File, expectedPackageName: String): File? {
        val candidates = listOf(currentDir(root), previousDir(root))
        for (dir in candidates) {
            if (!dir.hasManifest()) continue
            // A dir passes only if re-verification with the expected package name throws nothing.
            val ok = runCatching { BundleArchive.verifyExtracted(dir, expectedPackageName) }.isSuccess
            if (ok) return dir
        }
        return null
    }

    private fun File.hasManifest(): Boolean = File(this, "manifest.json").isFile

    private fun currentIdentity(storeDir: File): BundleIdentity? {
        for (dir in listOf(currentDir(storeDir), previousDir(storeDir))) {
            if (!dir.hasManifest()) continue
            // No package name is checked here. The first directory that verifies supplies the
            // identity.
            runCatching { BundleArchive.verifyExtracted(dir) }.getOrNull()?.let { return it }
        }
        return null
    }
}
