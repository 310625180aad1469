/*
 * Chooses which copy of the app bundle to serve: the one packaged in APK assets, or a hotfix
 * bundle kept in private storage under filesDir/capsule-bundles. loadBundle first copies any
 * candidate from external files into the private incoming slot, reads the packaged manifest as the
 * baseline, and hands any incoming bundle to BundleHotfix.applyIncoming with verifyBundleDir as
 * its check. It then resolves the stored bundle and returns it only if it passes verification, has
 * the same applicationId and has a strictly larger versionCode. loadFunctionSnapshot builds on
 * loadBundle to read the AppFunctions contract and script through readFunctionResource, which
 * reads with a byte cap. Both public methods and the staging copy lock the same BundleLoader
 * monitor.
 */
package aiapp.util

import android.content.Context
import android.util.Log
import com.zenlavan.bundlekit.AppFunctionsSpec
import com.zenlavan.bundlekit.BundleArchive
import com.zenlavan.bundlekit.BundleHotfix
import com.zenlavan.bundlekit.BundleNaming
import com.zenlavan.bundlekit.BundleVerifyException
import com.zenlavan.bundlekit.FunctionContract
import com.zenlavan.functions.FunctionSnapshot
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** 装配完整包：staging → 私有缓存 → APK assets 三档解析。 */
object BundleLoader {

    /** 把 external files 中的热更包拷到私有 incoming 位置，之后再 verify/apply。 */
    private fun stageExternalBundle(context: Context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and then there is
        // nothing to stage.
        val dir = context.getExternalFilesDir(null) ?: return
        // Only the first regular file named incoming.bundle or accepted by
        // BundleNaming.isSignedBundle is taken; listFiles gives no set order, so the pick among
        // several candidates is not fixed.
        val candidate = dir.listFiles()
            ?.filter { it.isFile }
            ?.firstOrNull { it.name == "incoming.bundle" || BundleNaming.isSignedBundle(it.name) }
            ?: return
        // A failed copy or delete is logged and swallowed, so loadBundle goes on with whatever is
        // already staged.
        runCatching {
            // Same monitor as the @Synchronized methods; the lock is reentrant, so the call from
            // loadBundle does not deadlock.
            synchronized(BundleLoader) {
                val incoming = BundleHotfix.incomingFile(File(context.filesDir, "capsule-bundles"))
                incoming.parentFile?.mkdirs()
                // overwrite = true replaces an earlier staged file that was never applied.
                candidate.copyTo(incoming, overwrite = true)
            }
            // The source is deleted only after the copy succeeds, so a failed copy leaves it to be
            // retried on the next load.
            candidate.delete()
            Log.i("Capsule", "hotfix staged from external files")
        }.onFailure { Log.w("Capsule", "hotfix external stage failed: ${it.message}") }
    }

    @Synchronized
    fun loadBundle(context: Context, assetRoot: String): PreparedBundle {
        // Staging must come before the incoming check so that a file dropped just now is applied
        // in this same call.
        stageExternalBundle(context)
        // The packaged manifest supplies the applicationId and versionCode that every hotfix is
        // checked against.
        val packaged = loadPackagedBundle(context, assetRoot)
        val bundleRoot = File(context.filesDir, "capsule-bundles")
        // 仅当存在 incoming 才触发 verify/apply。
        if (BundleHotfix.incomingFile(bundleRoot).isFile) {
            // verifyBundleDir runs as the callback, so an incoming bundle that changes the
            // AppFunctions contract is refused here.
            val applied = BundleHotfix.applyIncoming(
                root = bundleRoot,
                expectedPackageName = context.packageName,
                expectedApplicationId = packaged.manifest.applicationId,
                currentVersionCode = packaged.manifest.versionCode,
            ) { verifyBundleDir(context, packaged, it) }
            // Either outcome falls through to resolve, so a rejected incoming bundle leaves the
            // previously stored one in use.
            if (applied.applied) {
                Log.i("Capsule", "hotfix applied ${applied.identity?.version} (${applied.identity?.versionCode})")
            } else {
                Log.w("Capsule", "hotfix rejected, keep previous: ${applied.reason}")
            }
        }
        // Prefer the verified hotfix bundle only when its integer versionCode is newer.
        val stored = BundleHotfix.resolve(bundleRoot, context.packageName)
        // A null result means no stored bundle, and the packaged bundle is returned.
        if (stored != null) {
            // Any exception from the contract check or the extract verification becomes null, so a
            // bad stored bundle falls back instead of throwing.
            val privateBundle = runCatching {
                verifyFunctionContract(context, packaged, stored)
                extractPrivateBundle(stored, packaged, context.packageName)
            }.getOrNull()
            if (privateBundle == null || privateBundle.manifest.applicationId != packaged.manifest.applicationId) {
                Log.w("Capsule", "stored bundle failed verify, falling back to apk assets")
            } else if (privateBundle.manifest.versionCode > packaged.manifest.versionCode) {
                return privateBundle
            } else {
                Log.w(
                    "Capsule",
                    "stored bundle versionCode ${privateBundle.manifest.versionCode} is not newer than packaged ${packaged.manifest.versionCode}",
                )
            }
        }
        return packaged
    }

    /**
     * Keeps a hotfix from changing the AppFunctions surface: both manifests must agree on whether
     * appFunctions is present, and when it is, the candidate's contract fingerprint must equal the
     * packaged one; a mismatch fails with IllegalArgumentException from require.
     */
    private fun verifyFunctionContract(
        context: Context,
        packaged: PreparedBundle,
        root: File,
    ) {
        val manifest = ManifestReader.parseManifest(File(root, "manifest.json").readText())
        val declared = manifest.appFunctions
        val expected = packaged.manifest.appFunctions
        // Example: the APK declares appFunctions but the bundle does not, so true == false fails.
        require((declared == null) == (expected == null)) {
            "Adding or removing AppFunctions requires a new APK"
        }
        // After the require, a null expected means declared is null too; the second elvis only
        // narrows the type.
        expected ?: return
        declared ?: return
        // packaged.dir is null, so this contract text comes from APK assets, capped at 128 KiB.
        val staged = FunctionContract.parse(
            readFunctionResource(context, packaged, expected.contract, 131072),
        )
        // The candidate's own contract is loaded from the directory under check.
        val installed = FunctionContract.load(root, declared)
        require(installed.fingerprint == staged.fingerprint) {
            "AppFunctions contract changed; install a new APK"
        }
    }

    private fun verifyBundleDir(context: Context, packaged: PreparedBundle, root: File) =
        verifyFunctionContract(context, packaged, root)

    /**
     * The bundle stays in assets: dir is null and fileHashes is empty.
     */
    private fun loadPackagedBundle(context: Context, assetRoot: String): PreparedBundle {
        val manifest = ManifestReader.readManifest(context, assetRoot)
        Log.i(
            "Capsule",
            "packaged assets applicationId=${manifest.applicationId} version=${manifest.version} " +
                "versionCode=${manifest.versionCode} source=apk-assets",
        )
        return PreparedBundle(manifest, assetRoot, "apk-assets", null, emptyMap())
    }

    /**
     * Verify the extracted bundle and build its PreparedBundle. On any failure the
     * caller keeps the packaged bundle.
     */
    private fun extractPrivateBundle(
        outer: File,
        packaged: PreparedBundle,
        platformPackageName: String,
    ): PreparedBundle {
        try {
            // The verify error is rethrown as BundleException, keeping its message, or a default
            // message when it has none.
            BundleArchive.verifyExtracted(outer, platformPackageName, packaged.manifest.applicationId)
        } catch (e: BundleVerifyException) {
            throw BundleException(e.message ?: "hotfix extract verify failed")
        }
        val manifestFile = File(outer, "manifest.json")
        val parsed = ManifestReader.parseManifest(manifestFile.readText())
        // The same hash map goes into both the manifest copy and the PreparedBundle.
        val fileHashes = BundleArchive.readFileHashes(manifestFile)
        // The display name stays the APK's; file hashes come from the extracted manifest.
        return PreparedBundle(
            manifest = parsed.copy(
                name = packaged.manifest.name,
                fileHashes = fileHashes,
            ),
            assetRoot = outer.absolutePath,
            source = "private-bundle",
            dir = outer,
            fileHashes = fileHashes,
        )
    }

    /** 复核 APK 静态契约指纹后读取函数快照。 */
    @Synchronized
    fun loadFunctionSnapshot(context: Context, assetRoot: String, contractFingerprint: String): Pair<AiAppManifest, FunctionSnapshot> {
        // Runs the full loadBundle, so this call may also stage and apply a hotfix.
        val loaded = loadBundle(context, assetRoot)
        val spec = loaded.manifest.appFunctions ?: throw BundleException("This app has no AppFunctions")
        val contract = FunctionContract.parse(
            readFunctionResource(context, loaded, spec.contract, 131072),
        )
        // An empty caller fingerprint is always rejected, even if the parsed contract's
        // fingerprint were also empty.
        require(contractFingerprint.isNotEmpty() && contractFingerprint == contract.fingerprint) {
            "AppFunctions contract changed; install a new APK"
        }
        // The script has a 1 MiB cap, against 128 KiB for the contract.
        return loaded.manifest to FunctionSnapshot(
            contract = contract,
            script = readFunctionResource(context, loaded, spec.entry, 1048576),
            appVersion = loaded.manifest.version,
        )
    }

    /**
     * Reads a function resource from the bundle directory when there is one, or else from assets
     * under assetRoot. It returns UTF-8 text and throws when the data is empty or larger than
     * maxBytes.
     */
    private fun readFunctionResource(
        context: Context,
        loaded: PreparedBundle,
        relativePath: String,
        maxBytes: Int,
    ): String {
        // 先校验相对路径。
        AppFunctionsSpec.safePath(relativePath)
        val bytes: InputStream = loaded.dir?.let { FileInputStream(AppFunctionsSpec.resolve(it, relativePath)) }
            ?: context.assets.open("${loaded.assetRoot}/$relativePath")
        return bytes.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The check runs before the write, so the total never exceeds maxBytes: at 126976
                // bytes held, a further 8192 gives 135168, over 131072, and throws; reaching
                // exactly maxBytes is allowed.
                require(out.size() + read <= maxBytes) { "Function resource is too large" }
                out.write(buffer, 0, read)
            }
            // A zero-byte resource is rejected, not returned as an empty string.
            out.toByteArray().takeIf { it.isNotEmpty() }?.toString(Charsets.UTF_8)
                ?: throw IllegalArgumentException("Empty function resource: $relativePath")
        }
    }

}
