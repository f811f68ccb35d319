/*
 * Maps between ULong and the signed Long used by the FFI, keeping the bits; ULong.MAX_VALUE
 * travels as -1 in 8 big-endian bytes.
 */
package uniffi.sellevio_mesh

import java.nio.ByteBuffer

// u64 travels as a Long with the same bits.
object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong = value.toULong()
    override fun lower(value: ULong): Long = value.toLong()
    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())
    override fun allocationSize(value: ULong): ULong = 8UL
    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
