/*
 * dropRepackaged reads the packaged bundle's assets and passes the manifest and files to build.
 * build signs the same message shape, applicationId|packageName|versionCode|digest, twice: over
 * the inner manifest's hash for manifest.sig, then over the written ZIP's hash for the outer
 * block. That block is spliced in afterwards, so its digest covers the archive before the splice
 * and the offset patch.
 */
package testing

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.PSSParameterSpec
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/**
 * Builds a hot-fix bundle as the publishing side does: an inner manifest.json listing each file's
 * hash, its manifest.sig, and the outer ZIP's "Cap Sig Block" before the central directory, both
 * signed RSASSA-PSS with the test key (the private half of src/main/resources/bundle-public.pem).
 */
object SignedBundle {
    val testKey: PrivateKey by lazy {
        val pem = SignedBundle::class.java.getResource("/bundle/bundle-private.pem")!!.readText()
        val der = Base64.getMimeDecoder().decode(pem.lines().filter { !it.startsWith("-----") }.joinToString(""))
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
    }

    /**
     * Re-signs the packaged bundle's files as a hot-fix with [versionCode], [edit] applied to its
     * manifest and [replace] over its files, and drops it into the external files dir.
     */
    fun dropRepackaged(context: Context, versionCode: Int, replace: Map<String, ByteArray> = emptyMap(),
                       key: PrivateKey = testKey, edit: (JSONObject) -> Unit = {}): File {
        fun asset(path: String) = context.assets.open("ai-app/$path").readBytes()
        // versionCode is set before edit runs, so edit can still change it.
        val manifest = JSONObject(String(asset("manifest.json"))).put("versionCode", versionCode).also(edit)
        // Entries in replace win over packaged files of the same name and may add new names.
        val files = listOf("index.html", "app.css", "app.js", "functions/contract.json", "functions/index.js").associateWith(::asset) + replace
        return File(context.getExternalFilesDir(null), "demo.capsule-bundle-signed.zip").apply { writeBytes(build(manifest, files, key)) }
    }

    fun build(manifest: JSONObject, files: Map<String, ByteArray>, key: PrivateKey = testKey): ByteArray {
        // Copied through toString, so the caller's manifest gains no files map; each name maps to
        // its SHA-256 in hex.
        val inner = JSONObject(manifest.toString()).put("files", JSONObject(files.mapValues { hex(it.value) }))
        val innerBytes = inner.toString().toByteArray()
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                val entries = files + ("manifest.json" to innerBytes) + ("manifest.sig" to sign(key, manifest, hex(innerBytes)).toByteArray())
                entries.forEach { (name, bytes) -> z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() }
            }
        }.toByteArray()
        val digest = hex(zip)
        val value = JSONObject().put("applicationId", manifest.getString("applicationId"))
            .put("packageName", manifest.getString("packageName")).put("versionCode", manifest.getInt("versionCode"))
            .put("zipDigest", digest).put("signature", sign(key, manifest, digest)).toString().toByteArray()
        // Laid out like the APK Signing Block: size, one id-value pair, size again, 16-byte magic.
        // A 300-byte value gives pairs 312, a 344-byte block, and size fields of 336, which is the
        // block minus the first size field.
        val pairs = 8 + 4 + value.size
        val block = ByteBuffer.allocate(8 + pairs + 8 + 16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(pairs + 24L).putLong(4L + value.size).putInt(0x53504143).put(value)
            .putLong(pairs + 24L).put("Cap Sig Block 42".toByteArray()).array()
        // The end record is the last 22 bytes only because no ZIP comment is written.
        val eocd = zip.size - 22
        val cdOffset = ByteBuffer.wrap(zip, eocd + 16, 4).order(ByteOrder.LITTLE_ENDIAN).int
        val signed = zip.copyOfRange(0, cdOffset) + block + zip.copyOfRange(cdOffset, zip.size)
        // The end record moved by block.size, and its offset field at byte 16 now points past the
        // block; for example, 1000 becomes 1344 for a 344-byte block.
        ByteBuffer.wrap(signed).order(ByteOrder.LITTLE_ENDIAN).putInt(eocd + block.size + 16, cdOffset + block.size)
        return signed
    }

    private fun sign(key: PrivateKey, manifest: JSONObject, digest: String): String {
        val message = "${manifest.getString("applicationId")}|${manifest.getString("packageName")}|${manifest.getInt("versionCode")}|$digest"
        val pss = Signature.getInstance("RSASSA-PSS")
        // SHA-256 for both the hash and MGF1, a 32-byte salt and the standard trailer.
        pss.setParameter(PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1))
        pss.initSign(key)
        pss.update(message.toByteArray())
        return Base64.getEncoder().encodeToString(pss.sign())
    }

    /**
     * %02x gives two lowercase digits per byte, negatives included, so every hash is 64
     * characters.
     */
    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
