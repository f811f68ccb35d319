/*
 * Serializes MeshOut: Send holds one byte array, and Deliver holds from, msgType and payload,
 * always in that order.
 */
package uniffi.sellevio_mesh

import java.nio.ByteBuffer

/**
 * An i32 variant, 1 for Send and 2 for Deliver, followed by that variant's fields in order.
 */
object FfiConverterTypeMeshOut : FfiConverterRustBuffer<MeshOut>{
    override fun read(buf: ByteBuffer): MeshOut {
        // Any tag other than 1 or 2 throws, and lift still frees the buffer before passing the
        // exception on.
        return when(val variant = buf.getInt()) {
            1 -> MeshOut.Send(FfiConverterByteArray.read(buf))
            2 -> MeshOut.Deliver(
                FfiConverterByteArray.read(buf),
                FfiConverterUByte.read(buf),
                FfiConverterByteArray.read(buf),
            )
            else -> throw RuntimeException("invalid enum value $variant, something is very wrong!!")
        }
    }

    /**
     * A 4-byte tag plus the fields, with msgType always adding exactly 1. For example, Deliver
     * needs 4 + size(from) + 1 + size(payload).
     */
    override fun allocationSize(value: MeshOut): ULong = 4UL + when(value) {
        is MeshOut.Send -> FfiConverterByteArray.allocationSize(value.bytes)
        is MeshOut.Deliver -> FfiConverterByteArray.allocationSize(value.from) + 1UL +
            FfiConverterByteArray.allocationSize(value.payload)
    }

    /**
     * These tags must match read: 1 for Send and 2 for Deliver.
     */
    override fun write(value: MeshOut, buf: ByteBuffer) {
        when(value) {
            is MeshOut.Send -> {
                buf.putInt(1)
                FfiConverterByteArray.write(value.bytes, buf)
            }
            is MeshOut.Deliver -> {
                buf.putInt(2)
                FfiConverterByteArray.write(value.from, buf)
                FfiConverterUByte.write(value.msgType, buf)
                FfiConverterByteArray.write(value.payload, buf)
            }
        }
    }
}
