// Stand-in for Huawei HMS ScanKit's com.huawei.hms.hmsscankit.ScanUtil (not served from Maven Central):
// buildBitmap draws content as a QR code (byte mode, error correction level L, versions 1-10, mask 0),
// black modules on white, scaled to the asked size. Written from the QR code standard (ISO/IEC 18004).
package com.huawei.hms.hmsscankit

import android.graphics.Bitmap
import android.graphics.Color
import com.huawei.hms.ml.scan.HmsBuildBitmapOption

object ScanUtil {

    // Level L per version 1-10: EC codewords per block, then (blocks, data codewords) of the two groups.
    private val EC_PER_BLOCK = intArrayOf(7, 10, 15, 20, 26, 18, 20, 24, 30, 18)
    private val GROUPS = arrayOf(
        intArrayOf(1, 19, 0, 0), intArrayOf(1, 34, 0, 0), intArrayOf(1, 55, 0, 0), intArrayOf(1, 80, 0, 0),
        intArrayOf(1, 108, 0, 0), intArrayOf(2, 68, 0, 0), intArrayOf(2, 78, 0, 0), intArrayOf(2, 97, 0, 0),
        intArrayOf(2, 116, 0, 0), intArrayOf(2, 68, 2, 69)
    )
    private val ALIGN = arrayOf(
        intArrayOf(), intArrayOf(6, 18), intArrayOf(6, 22), intArrayOf(6, 26), intArrayOf(6, 30),
        intArrayOf(6, 34), intArrayOf(6, 22, 38), intArrayOf(6, 24, 42), intArrayOf(6, 26, 46), intArrayOf(6, 28, 50)
    )

    @JvmStatic
    @Throws(WriterException::class)
    fun buildBitmap(content: String?, type: Int, width: Int, height: Int, option: HmsBuildBitmapOption?): Bitmap {
        if (content.isNullOrEmpty()) throw WriterException("content is empty")
        if (type == com.huawei.hms.ml.scan.HmsScanBase.CODE128_SCAN_TYPE) return Code128Writer.buildBitmap(content, type, width, height, option)
        val modules = encode(content.toByteArray(Charsets.UTF_8))
        val margin = option?.margin ?: 1
        val cells = modules.size + 2 * margin
        val w = maxOf(width, cells)
        val h = maxOf(height, cells)
        val scale = minOf(w, h) / cells
        val left = (w - scale * cells) / 2 + margin * scale
        val top = (h - scale * cells) / 2 + margin * scale
        val pixels = IntArray(w * h) { Color.WHITE }
        for (y in modules.indices) for (x in modules.indices) {
            if (!modules[y][x]) continue
            for (dy in 0 until scale) for (dx in 0 until scale) {
                pixels[(top + y * scale + dy) * w + left + x * scale + dx] = Color.BLACK
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun encode(data: ByteArray): Array<BooleanArray> {
        var version = 0
        for (v in 1..10) {
            val g = GROUPS[v - 1]
            val capacityBits = (g[0] * g[1] + g[2] * g[3]) * 8
            if (4 + (if (v < 10) 8 else 16) + data.size * 8 <= capacityBits) {
                version = v
                break
            }
        }
        if (version == 0) throw WriterException("content too long for a QR code: ${data.size} bytes")
        val g = GROUPS[version - 1]
        val dataCodewords = g[0] * g[1] + g[2] * g[3]

        // Mode, count, data, terminator, padding.
        val bits = ArrayList<Boolean>()
        fun put(value: Int, length: Int) {
            for (i in length - 1 downTo 0) bits.add((value ushr i) and 1 == 1)
        }
        put(4, 4)
        put(data.size, if (version < 10) 8 else 16)
        data.forEach { put(it.toInt() and 0xFF, 8) }
        put(0, minOf(4, dataCodewords * 8 - bits.size))
        while (bits.size % 8 != 0) bits.add(false)
        val codewords = IntArray(dataCodewords)
        for (i in 0 until bits.size / 8) for (b in 0 until 8) if (bits[i * 8 + b]) codewords[i] = codewords[i] or (0x80 ushr b)
        var pad = 0xEC
        for (i in bits.size / 8 until dataCodewords) {
            codewords[i] = pad
            pad = if (pad == 0xEC) 0x11 else 0xEC
        }

        // Split into blocks, add Reed-Solomon codewords, interleave.
        val ecLength = EC_PER_BLOCK[version - 1]
        val divisor = rsDivisor(ecLength)
        val blocks = ArrayList<IntArray>()
        val eccs = ArrayList<IntArray>()
        var offset = 0
        for ((count, length) in listOf(g[0] to g[1], g[2] to g[3])) repeat(count) {
            val block = codewords.copyOfRange(offset, offset + length)
            offset += length
            blocks.add(block)
            eccs.add(rsRemainder(block, divisor))
        }
        val all = ArrayList<Int>()
        for (i in 0 until blocks.maxOf { it.size }) blocks.forEach { if (i < it.size) all.add(it[i]) }
        for (i in 0 until ecLength) eccs.forEach { all.add(it[i]) }

        val size = version * 4 + 17
        val modules = Array(size) { BooleanArray(size) }
        val function = Array(size) { BooleanArray(size) }
        fun set(x: Int, y: Int, dark: Boolean) {
            modules[y][x] = dark
            function[y][x] = true
        }
        for (i in 0 until size) {
            set(6, i, i % 2 == 0)
            set(i, 6, i % 2 == 0)
        }
        for ((cx, cy) in listOf(3 to 3, size - 4 to 3, 3 to size - 4)) {
            for (dy in -4..4) for (dx in -4..4) {
                val x = cx + dx
                val y = cy + dy
                if (x in 0 until size && y in 0 until size) {
                    val d = maxOf(Math.abs(dx), Math.abs(dy))
                    set(x, y, d != 2 && d != 4)
                }
            }
        }
        val align = ALIGN[version - 1]
        for (i in align.indices) for (j in align.indices) {
            val corner = (i == 0 && j == 0) || (i == 0 && j == align.size - 1) || (i == align.size - 1 && j == 0)
            if (corner) continue
            for (dy in -2..2) for (dx in -2..2) set(align[i] + dx, align[j] + dy, maxOf(Math.abs(dx), Math.abs(dy)) != 1)
        }
        drawFormat(size, ::set)
        if (version >= 7) {
            var rem = version
            repeat(12) { rem = (rem shl 1) xor ((rem ushr 11) * 0x1F25) }
            val v = version shl 12 or rem
            for (i in 0 until 18) {
                val bit = (v ushr i) and 1 == 1
                val a = size - 11 + i % 3
                val b = i / 3
                set(a, b, bit)
                set(b, a, bit)
            }
        }

        // Zigzag placement of the codewords, then mask 0 ((x + y) even) on the data modules.
        var index = 0
        var right = size - 1
        while (right >= 1) {
            if (right == 6) right = 5
            for (vert in 0 until size) for (j in 0..1) {
                val x = right - j
                val upward = (right + 1) and 2 == 0
                val y = if (upward) size - 1 - vert else vert
                if (!function[y][x] && index < all.size * 8) {
                    modules[y][x] = (all[index ushr 3] ushr (7 - (index and 7))) and 1 == 1
                    index++
                }
            }
            right -= 2
        }
        for (y in 0 until size) for (x in 0 until size) {
            if (!function[y][x] && (x + y) % 2 == 0) modules[y][x] = !modules[y][x]
        }
        return modules
    }

    /** Format information for level L (01) and mask 0, both copies, and the dark module. */
    private fun drawFormat(size: Int, set: (Int, Int, Boolean) -> Unit) {
        val data = 1 shl 3
        var rem = data
        repeat(10) { rem = (rem shl 1) xor ((rem ushr 9) * 0x537) }
        val bits = (data shl 10 or rem) xor 0x5412
        fun bit(i: Int) = (bits ushr i) and 1 == 1
        for (i in 0..5) set(8, i, bit(i))
        set(8, 7, bit(6))
        set(8, 8, bit(7))
        set(7, 8, bit(8))
        for (i in 9..14) set(14 - i, 8, bit(i))
        for (i in 0..7) set(size - 1 - i, 8, bit(i))
        for (i in 8..14) set(8, size - 15 + i, bit(i))
        set(8, size - 8, true)
    }

    private fun gfMultiply(x: Int, y: Int): Int {
        var z = 0
        for (i in 7 downTo 0) {
            z = (z shl 1) xor ((z ushr 7) * 0x11D)
            z = z xor (((y ushr i) and 1) * x)
        }
        return z
    }

    private fun rsDivisor(degree: Int): IntArray {
        val result = IntArray(degree)
        result[degree - 1] = 1
        var root = 1
        for (i in 0 until degree) {
            for (j in 0 until degree) {
                result[j] = gfMultiply(result[j], root)
                if (j + 1 < degree) result[j] = result[j] xor result[j + 1]
            }
            root = gfMultiply(root, 0x02)
        }
        return result
    }

    private fun rsRemainder(data: IntArray, divisor: IntArray): IntArray {
        val result = IntArray(divisor.size)
        for (b in data) {
            val factor = b xor result[0]
            System.arraycopy(result, 1, result, 0, result.size - 1)
            result[result.size - 1] = 0
            for (i in result.indices) result[i] = result[i] xor gfMultiply(divisor[i], factor)
        }
        return result
    }
}
