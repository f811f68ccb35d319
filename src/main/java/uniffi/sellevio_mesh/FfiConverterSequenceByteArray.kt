/*
 * Serializes a list of byte arrays by handing each element to FfiConverterByteArray.
 */
package uniffi.sellevio_mesh

import java.nio.ByteBuffer

// An i32 count followed by each array in FfiConverterByteArray's layout.
object FfiConverterSequenceByteArray: FfiConverterRustBuffer<List<kotlin.ByteArray>> {
    /**
     * The count is read first, then exactly that many arrays. An empty list takes just the four
     * count bytes.
     */
    override fun read(buf: ByteBuffer): List<kotlin.ByteArray> =
        List(buf.getInt()) { FfiConverterByteArray.read(buf) }

    override fun allocationSize(value: List<kotlin.ByteArray>): ULong =
        4UL + value.sumOf { FfiConverterByteArray.allocationSize(it) }

    override fun write(value: List<kotlin.ByteArray>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterByteArray.write(it, buf) }
    }
}
