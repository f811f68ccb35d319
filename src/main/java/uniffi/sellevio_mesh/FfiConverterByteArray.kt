/*
 * Writes a byte array as a four-byte length followed by the raw bytes, and reads it back the same
 * way.
 */
package uniffi.sellevio_mesh

import java.nio.ByteBuffer

object FfiConverterByteArray: FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }
    override fun allocationSize(value: ByteArray): ULong {
        // A 10-byte array needs 14 bytes.
        return 4UL + value.size.toULong()
    }
    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}
