/*
 * Gives every buffer-serialized type its lift and lower, built only from read, write and
 * allocationSize, and frees the buffer on both success and failure.
 */
package uniffi.sellevio_mesh

import java.nio.ByteOrder

/**
 * For types that cross the FFI serialized inside a RustBuffer. lift frees the buffer it reads;
 * lower allocates one that the native side takes over.
 */
interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    /**
     * The finally block frees the native buffer even when read throws or leaves bytes unread.
     */
    override fun lift(value: RustBuffer.ByValue): KotlinType {
        try {
            val buf = value.asByteBuffer()
            val item = read(buf)
            if (buf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting")
            }
            return item
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun lower(value: KotlinType): RustBuffer.ByValue {
        // allocationSize must not underestimate: writing past capacity throws and the buffer is
        // freed. len records only the bytes actually written.
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            val buf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).order(ByteOrder.BIG_ENDIAN)
            write(value, buf)
            rbuf.len = buf.position().toLong()
            return rbuf
        } catch (e: Throwable) {
            RustBuffer.free(rbuf)
            throw e
        }
    }
}
