/*
 * Maps between Kotlin's unsigned byte and the signed Byte the FFI carries without changing any
 * bits; 255u travels as -1, in one byte.
 */
package uniffi.sellevio_mesh

import java.nio.ByteBuffer

// u8 travels as a Byte with the same bits.
object FfiConverterUByte: FfiConverter<UByte, Byte> {
    override fun lift(value: Byte): UByte = value.toUByte()
    override fun lower(value: UByte): Byte = value.toByte()
    override fun read(buf: ByteBuffer): UByte = lift(buf.get())
    override fun allocationSize(value: UByte): ULong = 1UL
    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}
