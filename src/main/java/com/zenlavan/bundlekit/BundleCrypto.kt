/*
 * Hashes bytes to lowercase hex SHA-256, builds the pipe-joined UTF-8 message a signature covers,
 * and checks RSA-PSS signatures against a public key read from PEM text or the bundled resource.
 * verify gets a Signature from pss(), which tries one algorithm name and falls back to a second,
 * then fixes the PSS parameters so they match the signer's. Keys are parsed as X.509 encoded RSA
 * keys after the PEM header and footer lines are stripped.
 */
package com.zenlavan.bundlekit

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object BundleCrypto {

    private const val HASH_ALG = "SHA-256"
    private const val SALT_LEN = 32
    /** 首选签名算法：RSASSA-PSS */
    const val SIGN_ALG = "RSASSA-PSS"
    /** 首选算法不可用时的备用算法名：SHA256withRSA/PSS */
    private const val ANDROID_SIGN_ALG = "SHA256withRSA/PSS"

    fun sha256Hex(bytes: ByteArray): String =
        hex(MessageDigest.getInstance(HASH_ALG).digest(bytes))

    /**
     * Each byte becomes two lowercase hex digits, and negative bytes print unsigned: -1 gives "ff"
     * and 10 gives "0a".
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    /** 签名覆盖的消息 */
    fun toBeSigned(applicationId: String, packageName: String, versionCode: Int, digest: String): ByteArray =
        "$applicationId|$packageName|$versionCode|$digest".toByteArray(Charsets.UTF_8)

    fun verify(publicKey: PublicKey, data: ByteArray, signatureBase64: String): Boolean {
        val sig = pss().apply {
            initVerify(publicKey)
            update(data)
        }
        // Bad Base64 or a failing verify returns false instead of throwing. A key that initVerify
        // rejects still throws.
        return runCatching { sig.verify(Base64.getDecoder().decode(signatureBase64)) }.getOrDefault(false)
    }

    fun loadPublicKey(pem: String): PublicKey {
        val spec = X509EncodedKeySpec(decodePem(pem))
        return KeyFactory.getInstance("RSA").generatePublic(spec)
    }

    fun bundledPublicKey(): PublicKey {
        val resource = this::class.java.getResourceAsStream("/bundle-public.pem")
            ?: error("missing bundle-public.pem")
        // use closes the reader once the text is read. A missing resource fails before any
        // parsing.
        return loadPublicKey(resource.bufferedReader().use { it.readText() })
    }

    private fun pss(): Signature {
        val s = runCatching { Signature.getInstance(SIGN_ALG) }
            .recoverCatching { Signature.getInstance(ANDROID_SIGN_ALG) }
            .getOrThrow()
        // The parameters are set on every new instance: SHA-256 with MGF1-SHA-256, a 32-byte salt
        // and trailer field 1. Signatures made with any other salt length or hash will not verify.
        s.setParameter(
            PSSParameterSpec(
                HASH_ALG,
                "MGF1",
                MGF1ParameterSpec.SHA256,
                SALT_LEN,
                1,
            ),
        )
        return s
    }

    private fun decodePem(pem: String): ByteArray {
        val clean = pem.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("-----") }
            .joinToString("")
        return Base64.getDecoder().decode(clean)
    }
}
