/*
 * Unpacks and verifies app bundles: a ZIP whose signing block carries a JSON identity, and whose
 * contents hold a manifest, its signature and optionally a nested payload ZIP. unpack can first
 * check the outer signing block with verifyBundle. It then extracts into a uniquely named temp
 * directory beside outputRoot, finds the single app directory, expands payload.zip in place and
 * replaces outputRoot with the result. After extraction, verifyExtracted checks the manifest
 * signature and each listed file hash, and requires the packageName and applicationId to match the
 * signing block. Both checks verify a signature over the same fields (applicationId, packageName,
 * versionCode and a digest) and differ only in which digest they use.
 */
package com.zenlavan.bundlekit

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.json.JSONObject

object BundleArchive {
    const val MANIFEST_NAME = "manifest.json"
    const val MANIFEST_SIG = "manifest.sig"
    const val PAYLOAD_NAME = "payload.zip"
    const val ICON_DIR = "icon"

    /** 以 manifest.applicationId 为准，不能为空。 */
    fun readApplicationId(raw: JSONObject): String {
        // optString returns an empty string for a missing key, so a missing or whitespace-only
        // applicationId fails here with IllegalStateException rather than BundleVerifyException.
        val id = raw.optString("applicationId").trim()
        check(id.isNotEmpty()) { "manifest.applicationId is required" }
        return id
    }

    /**
     * 解包：校验 ZIP 签名块 → 展开 payload.zip → 写入 [outputRoot]。
     *
     * @param bundleFile 原始包文件（含 ZIP 签名块）
     * @param outputRoot 最终工作目录（覆盖写入）
     * @param verifyContainer 是否校验 ZIP 签名块及解包后的 manifest 签名
     */
    fun unpack(
        bundleFile: File,
        outputRoot: File,
        verifyContainer: Boolean = true,
    ): UnpackedBundle {
        require(bundleFile.isFile) { "bundle not found: ${bundleFile.path}" }

        var container: BundleIdentity? = null
        if (verifyContainer) {
            // A failure here throws before anything on disk is touched, and the identity is kept
            // so the extracted manifest can be cross-checked against it later.
            container = verifyBundle(bundleFile)
        }

        // The temp directory sits beside outputRoot, not inside it, so wiping outputRoot below
        // cannot delete it mid-copy; the nanoTime suffix keeps two unpacks of the same file name
        // apart.
        val temp = File(outputRoot.parentFile, ".unpack-${bundleFile.name}-${System.nanoTime()}")
        try {
            temp.deleteRecursively()
            unzipTo(bundleFile, temp)

            val appDir = findAppDir(temp)
            val payload = File(appDir, PAYLOAD_NAME)
            if (payload.isFile) {
                val inner = payload.readBytes()
                // The payload is read into memory so it can be expanded into the directory that
                // contains it; its entries overwrite same-named files, and the archive is then
                // removed so it is not copied to outputRoot.
                unzipBytes(inner, appDir)
                payload.delete()
            }

            // outputRoot is wiped only after extraction succeeded, so a rejected archive leaves
            // its previous contents in place.
            outputRoot.deleteRecursively()
            outputRoot.mkdirs()
            appDir.copyRecursively(outputRoot, overwrite = true)
        } finally {
            // Runs on success and on failure, so the temp tree is removed before the call returns
            // or throws.
            temp.deleteRecursively()
        }

        // With verification on, the returned identity comes from the extracted manifest; otherwise
        // the manifest is parsed with no signature or hash check and an empty signature.
        val inner = if (verifyContainer) {
            verifyExtracted(
                outputRoot,
                expectedPackageName = container?.packageName,
                expectedApplicationId = container?.applicationId,
            )
        } else if (container != null) {
            container
        } else {
            readManifestIdentity(File(outputRoot, MANIFEST_NAME))
        }
        return UnpackedBundle(identity = inner, appDir = outputRoot)
    }

    /** 校验 ZIP 签名块（applicationId + zipDigest）。 */
    fun verifyBundle(
        bundleFile: File,
        expectedPackageName: String? = null,
        expectedApplicationId: String? = null,
        publicKeyPem: String? = null,
    ): BundleIdentity {
        require(bundleFile.isFile) { "bundle not found: ${bundleFile.path}" }
        // The whole file is read once because both the signing block value and the digest that
        // excludes that block are computed from the same bytes.
        val bytes = bundleFile.readBytes()
        val json = JSONObject(String(ZipSigning.readValue(bytes), Charsets.UTF_8))
        val zipDigest = json.optString("zipDigest")
        val actual = BundleCrypto.hex(ZipSigning.digestExcludingSigningBlock(bytes))
        // A blank zipDigest is rejected outright; the comparison ignores hex case, so "AB12"
        // matches "ab12".
        if (zipDigest.isBlank() || !actual.equals(zipDigest, ignoreCase = true)) {
            throw BundleVerifyException("zip digest mismatch")
        }
        val applicationId = readApplicationId(json)
        val pkg = json.optString("packageName")
        // A missing versionCode defaults to 1, and that default goes into the signed fields, so
        // the signer must have used 1 as well.
        val versionCode = json.optInt("versionCode", 1)
        val sig = json.optString("signature")
        // applicationId is already non-empty after readApplicationId, so this check is what
        // rejects a missing packageName or signature.
        if (applicationId.isBlank() || pkg.isBlank() || sig.isBlank()) {
            throw BundleVerifyException("signing block missing identity")
        }
        if (expectedPackageName != null && expectedPackageName != pkg) {
            throw BundleVerifyException("packageName mismatch: $pkg != $expectedPackageName")
        }
        if (expectedApplicationId != null && expectedApplicationId != applicationId) {
            throw BundleVerifyException("applicationId mismatch: $applicationId != $expectedApplicationId")
        }
        // An explicit PEM key overrides the built-in one; a blank string counts as absent.
        val publicKey = if (!publicKeyPem.isNullOrBlank()) {
            BundleCrypto.loadPublicKey(publicKeyPem)
        } else {
            BundleCrypto.bundledPublicKey()
        }
        // The signature covers the claimed zipDigest, which was already compared with the real
        // bytes, so it binds the identity to the archive content.
        val toBeSigned = BundleCrypto.toBeSigned(applicationId, pkg, versionCode, zipDigest)
        if (!BundleCrypto.verify(publicKey, toBeSigned, sig)) {
            throw BundleVerifyException("bundle signature invalid")
        }
        return BundleIdentity(
            applicationId = applicationId,
            name = json.optString("name").ifBlank { applicationId },
            version = json.optString("version", "1.0.0"),
            versionCode = versionCode,
            packageName = pkg,
            signature = sig,
            entry = json.optString("entry", "index.html"),
        )
    }

    /** 校验已解包目录。 */
    fun verify(
        appDir: File,
        expectedPackageName: String? = null,
        publicKeyPem: String? = null,
    ): BundleIdentity = verifyExtracted(appDir, expectedPackageName, null, publicKeyPem)

    /**
     * Checks run in this order: expected identity, manifest signature over the SHA-256 of the raw
     * manifest bytes, then the hash of every file the manifest lists.
     */
    fun verifyExtracted(
        appDir: File,
        expectedPackageName: String? = null,
        expectedApplicationId: String? = null,
        publicKeyPem: String? = null,
    ): BundleIdentity {
        val manifestFile = File(appDir, MANIFEST_NAME)
        val sigFile = File(appDir, MANIFEST_SIG)
        // A missing manifest throws IllegalArgumentException, while a missing signature file
        // throws BundleVerifyException.
        require(manifestFile.isFile) { "missing ${manifestFile.path}" }
        if (!sigFile.isFile) throw BundleVerifyException("missing manifest.sig")

        // The hash covers the bytes as stored, so any change to the JSON, even whitespace,
        // invalidates the signature.
        val manifestBytes = manifestFile.readBytes()
        val raw = JSONObject(String(manifestBytes, Charsets.UTF_8))

        val applicationId = readApplicationId(raw)
        val pkg = raw.optString("packageName")
        val version = raw.optString("version", "1.0.0")
        val versionCode = raw.optInt("versionCode", 1)
        // Trimmed so surrounding whitespace such as a trailing newline is not treated as part of
        // the signature text.
        val sigB64 = sigFile.readText().trim()
        if (pkg.isBlank() || sigB64.isBlank()) throw BundleVerifyException("extracted manifest missing identity")

        if (expectedPackageName != null && expectedPackageName != pkg) {
            throw BundleVerifyException("packageName mismatch: $pkg != $expectedPackageName")
        }
        if (expectedApplicationId != null && expectedApplicationId != applicationId) {
            throw BundleVerifyException("applicationId mismatch: $applicationId != $expectedApplicationId")
        }

        val publicKey = if (!publicKeyPem.isNullOrBlank()) {
            BundleCrypto.loadPublicKey(publicKeyPem)
        } else {
            BundleCrypto.bundledPublicKey()
        }
        val manifestHash = BundleCrypto.sha256Hex(manifestBytes)
        val toBeSigned = BundleCrypto.toBeSigned(applicationId, pkg, versionCode, manifestHash)
        if (!BundleCrypto.verify(publicKey, toBeSigned, sigB64)) {
            throw BundleVerifyException("manifest signature invalid")
        }

        val files = readFileHashes(raw)
        // An absent or empty files map is rejected, so a signed manifest that lists nothing cannot
        // pass.
        if (files.isEmpty()) throw BundleVerifyException("manifest missing files")
        // Only listed files are hashed; other files in appDir are neither checked nor rejected.
        for ((rel, expectedHash) in files) {
            val file = File(appDir, rel)
            if (!file.isFile) throw BundleVerifyException("missing listed file $rel")
            val actual = BundleCrypto.sha256Hex(file.readBytes())
            if (!actual.equals(expectedHash, ignoreCase = true)) {
                throw BundleVerifyException("file hash mismatch: $rel")
            }
        }

        return BundleIdentity(
            applicationId = applicationId,
            name = raw.optString("name").ifBlank { applicationId },
            version = version,
            versionCode = versionCode,
            packageName = pkg,
            signature = sigB64,
            entry = raw.optString("entry", "index.html"),
        )
    }

    fun readFileHashes(manifestFile: File): Map<String, String> {
        require(manifestFile.isFile) { "missing ${manifestFile.path}" }
        return readFileHashes(JSONObject(manifestFile.readText()))
    }

    fun readFileHashes(raw: JSONObject): Map<String, String> {
        val filesObj = raw.optJSONObject("files") ?: return emptyMap()
        val out = LinkedHashMap<String, String>()
        // Sorting makes the map's order stable, e.g. keys "b.js" and "a.html" come back as
        // "a.html", "b.js"; values that trim to empty are dropped.
        for (key in filesObj.keys().asSequence().sorted()) {
            val v = filesObj.optString(key).trim()
            if (v.isNotEmpty()) out[key] = v
        }
        return out
    }

    /**
     * Builds an identity from the manifest alone, without checking the signature or file hashes.
     */
    private fun readManifestIdentity(manifestFile: File): BundleIdentity {
        require(manifestFile.isFile) { "missing ${manifestFile.path}" }
        val raw = JSONObject(manifestFile.readText())
        return BundleIdentity(
            applicationId = readApplicationId(raw),
            name = raw.optString("name").ifBlank { readApplicationId(raw) },
            version = raw.optString("version", "1.0.0"),
            versionCode = raw.optInt("versionCode", 1),
            packageName = raw.optString("packageName"),
            signature = "",
            entry = raw.optString("entry", "index.html"),
        )
    }

    private fun findAppDir(root: File): File {
        // A manifest at the archive root makes the root the app directory; otherwise exactly one
        // subdirectory must hold a manifest, a signature or a payload.
        if (File(root, MANIFEST_NAME).isFile) return root
        val dirs = root.listFiles()?.filter { it.isDirectory && !isJunkName(it.name) } ?: emptyList()
        val candidates = dirs.filter {
            File(it, MANIFEST_NAME).isFile || File(it, MANIFEST_SIG).isFile || File(it, PAYLOAD_NAME).isFile
        }
        check(candidates.size == 1) {
            "bundle must contain exactly one app directory, found ${candidates.map { it.name }}"
        }
        return candidates.first()
    }

    fun isJunkName(name: String): Boolean {
        // Backslashes and leading slashes are normalized first, so "\__MACOSX\x" and "/META-INF/y"
        // both match; ".DS_Store" and "._" files match by last segment at any depth.
        val norm = name.replace('\\', '/').trimStart('/')
        val leaf = norm.substringAfterLast('/')
        return norm == "__MACOSX" || norm.startsWith("__MACOSX/") ||
            norm == "META-INF" || norm.startsWith("META-INF/") ||
            leaf == ".DS_Store" || leaf.startsWith("._")
    }

    private fun unzipTo(zipFile: File, dest: File) {
        dest.mkdirs()
        ZipFile(zipFile).use { zip ->
            for (entry in Collections.list(zip.entries())) {
                if (isJunkName(entry.name)) continue
                // 拒绝落在 dest 之外的条目
                val outFile = File(dest, entry.name).canonicalFile
                // Appending the separator stops a sibling directory such as "dest-other" from
                // passing the prefix test.
                check(outFile.path.startsWith(dest.canonicalPath + File.separator) || outFile == dest.canonicalFile) {
                    "unsafe zip entry ${entry.name}"
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    // Parent directories are created here because archives may omit directory
                    // entries.
                    outFile.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(outFile).use { output -> input.copyTo(output) }
                    }
                }
            }
        }
    }

    /**
     * Follows the same rules as unzipTo but streams from memory, so entries are written in stream
     * order and a later duplicate name overwrites an earlier one.
     */
    private fun unzipBytes(bytes: ByteArray, dest: File) {
        ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
            var entry = zin.nextEntry
            while (entry != null) {
                if (isJunkName(entry.name)) {
                    zin.closeEntry()
                    entry = zin.nextEntry
                    continue
                }
                val outFile = File(dest, entry.name).canonicalFile
                check(outFile.path.startsWith(dest.canonicalPath + File.separator) || outFile == dest.canonicalFile) {
                    "unsafe zip entry ${entry.name}"
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                } else {
                    outFile.parentFile?.mkdirs()
                    // copyTo on the ZipInputStream reads only to the end of the current entry.
                    FileOutputStream(outFile).use { output -> zin.copyTo(output) }
                }
                zin.closeEntry()
                entry = zin.nextEntry
            }
        }
    }
}
