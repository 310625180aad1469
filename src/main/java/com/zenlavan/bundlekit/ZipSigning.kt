/*
 * Reads and hashes a signing block that sits between a ZIP's entry data and its central directory,
 * ending in MAGIC just before the central directory. findEocd supplies the central directory
 * offset and size, and parse walks back from that offset to check the block and take the value of
 * the pair whose id equals ID. Malformed input raises BundleVerifyException.
 */
package com.zenlavan.bundlekit

import java.security.MessageDigest

object ZipSigning {
    const val MAGIC = "Cap Sig Block 42"
    const val ID = 0x53504143 // "CAPS" as little-endian bytes
    private const val EOCD_SIG = 0x06054b50
    private const val EOCD_MIN = 22
    private val MAGIC_BYTES = MAGIC.toByteArray(Charsets.UTF_8)

    fun readValue(signedZip: ByteArray): ByteArray = parse(signedZip).value

    /**
     * Hashes the bytes before the block, then the central directory, then the EOCD with its offset
     * field rewritten to blockStart, so the digest matches the archive with the block cut out;
     * without the magic the whole input is hashed.
     */
    fun digestExcludingSigningBlock(zip: ByteArray): ByteArray {
        val cd = requireInt(u32(zip, findEocd(zip) + 16), "cdOffset")
        if (!hasMagic(zip, cd)) return sha256(zip)
        val layout = parse(zip)
        val md = MessageDigest.getInstance("SHA-256")
        md.update(zip, 0, layout.blockStart)
        md.update(zip, layout.cdOffset, layout.cdSize)
        val eocd = zip.copyOfRange(layout.eocdOffset, zip.size)
        putU32(eocd, 16, layout.blockStart)
        md.update(eocd)
        return md.digest()
    }

    /**
     * 54 bytes is an EOCD plus the smallest block (two 8-byte sizes and the magic), and
     * runCatching turns any parse failure into false.
     */
    fun hasSigningBlock(zip: ByteArray): Boolean =
        zip.size >= EOCD_MIN + 32 && runCatching { parse(zip) }.isSuccess

    private fun parse(zip: ByteArray): Layout {
        val eocd = findEocd(zip)
        val cdOffset = requireInt(u32(zip, eocd + 16), "cdOffset")
        val cdSize = requireInt(u32(zip, eocd + 12), "cdSize")
        if (cdOffset < 32 || !hasMagic(zip, cdOffset)) {
            throw BundleVerifyException("missing capsule signing block (unzip/rezip?)")
        }
        // The block ends with an 8-byte size followed by the 16-byte magic.
        val trailer = cdOffset - 24
        val blockSize = u64(zip, trailer)
        // At least 24 covers the trailing size and magic, and the upper bound keeps blockStart
        // from going negative.
        if (blockSize < 24 || blockSize > cdOffset.toLong() - 8) {
            throw BundleVerifyException("signing block size invalid")
        }
        // blockSize counts everything after the leading size field up to cdOffset, so cdOffset
        // 1000 with blockSize 100 puts blockStart at 892 and the trailer at 976.
        val blockStart = requireInt(cdOffset.toLong() - 8 - blockSize, "blockStart")
        if (u64(zip, blockStart) != blockSize) {
            throw BundleVerifyException("signing block size mismatch")
        }
        if (cdOffset + cdSize != eocd) {
            throw BundleVerifyException("zip central directory must immediately precede EOCD")
        }

        var pos = blockStart + 8
        var signer: ByteArray? = null
        // Each pair is an 8-byte length, then a 4-byte id and its value, and the length counts id
        // plus value; a later pair with ID replaces an earlier one.
        while (pos + 12 <= trailer) {
            val pairLen = u64(zip, pos)
            if (pairLen < 4 || pos + 8 + pairLen > trailer) {
                throw BundleVerifyException("signing block pair truncated")
            }
            pos += 8
            val id = requireInt(u32(zip, pos), "pairId")
            pos += pairLen.toInt()
            // The value follows the 4-byte pair id.
            if (id == ID) signer = zip.copyOfRange(pos - pairLen.toInt() + 4, pos)
        }
        // The pairs must end exactly where the trailer begins.
        if (pos != trailer) throw BundleVerifyException("signing block has trailing garbage")
        return Layout(blockStart, cdOffset, cdSize, eocd, signer ?: throw BundleVerifyException("no CAPS signer in signing block"))
    }

    private fun hasMagic(zip: ByteArray, cdOffset: Int): Boolean {
        if (cdOffset < MAGIC_BYTES.size || cdOffset > zip.size) return false
        return zip.copyOfRange(cdOffset - MAGIC_BYTES.size, cdOffset).contentEquals(MAGIC_BYTES)
    }

    private fun findEocd(data: ByteArray): Int {
        if (data.size < EOCD_MIN) throw BundleVerifyException("not a zip")
        // A candidate i bytes earlier is accepted only when its comment length equals i, so a
        // 5-byte comment yields p = size - 27.
        for (i in 0..kotlin.math.min(65535, data.size - EOCD_MIN)) {
            val p = data.size - EOCD_MIN - i
            if (u32(data, p) == EOCD_SIG.toLong() && u16(data, p + 20) == i) return p
        }
        throw BundleVerifyException("zip EOCD not found")
    }

    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun u16(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xff) or ((data[offset + 1].toInt() and 0xff) shl 8)

    private fun u32(data: ByteArray, offset: Int): Long =
        (data[offset].toLong() and 0xff) or
            ((data[offset + 1].toLong() and 0xff) shl 8) or
            ((data[offset + 2].toLong() and 0xff) shl 16) or
            ((data[offset + 3].toLong() and 0xff) shl 24)

    private fun u64(data: ByteArray, offset: Int): Long =
        (u32(data, offset + 4) shl 32) or u32(data, offset)

    private fun putU32(data: ByteArray, offset: Int, value: Int) {
        data[offset] = (value and 0xff).toByte()
        data[offset + 1] = ((value ushr 8) and 0xff).toByte()
        data[offset + 2] = ((value ushr 16) and 0xff).toByte()
        data[offset + 3] = ((value ushr 24) and 0xff).toByte()
    }

    /**
     * Offsets are narrowed to Int so they can index arrays, and negatives fail as well.
     */
    private fun requireInt(value: Long, name: String): Int {
        if (value < 0 || value > Int.MAX_VALUE) throw BundleVerifyException("$name too large")
        return value.toInt()
    }

    private data class Layout(
        val blockStart: Int,
        val cdOffset: Int,
        val cdSize: Int,
        val eocdOffset: Int,
        val value: ByteArray,
    )
}
