/*
 * Converts Kotlin strings to UTF-8 for the native library, in two layouts: one when the string
 * fills a whole buffer and one when it is a field inside another buffer.
 */
package uniffi.sellevio_mesh

import java.nio.ByteBuffer

/**
 * On its own a string is a RustBuffer of bare UTF-8; inside another buffer it is an i32 length
 * followed by the UTF-8 bytes.
 */
object FfiConverterString: FfiConverter<String, RustBuffer.ByValue> {
    /**
     * Every remaining byte is taken as text, and the finally block frees the buffer.
     */
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val buf = value.asByteBuffer()
            return ByteArray(buf.remaining()).also { buf.get(it) }.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    override fun lower(value: String): RustBuffer.ByValue {
        // The bytes are copied in without a length prefix, so len equals the UTF-8 byte count; for
        // example, "é" gives 2.
        val bytes = value.toByteArray(Charsets.UTF_8)
        val rbuf = RustBuffer.alloc(bytes.size.toULong())
        rbuf.data!!.write(0, bytes, 0, bytes.size)
        rbuf.len = bytes.size.toLong()
        return rbuf
    }

    override fun read(buf: ByteBuffer): String =
        FfiConverterByteArray.read(buf).toString(Charsets.UTF_8)

    /**
     * The size is measured in UTF-8 bytes, not characters, and encoding is done again in write.
     */
    override fun allocationSize(value: String): ULong =
        FfiConverterByteArray.allocationSize(value.toByteArray(Charsets.UTF_8))

    override fun write(value: String, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.toByteArray(Charsets.UTF_8), buf)
    }
}
