/*
 * Mirrors the native buffer struct, gives Kotlin a big-endian view of its bytes, and wraps the
 * library's alloc and free calls.
 */
package uniffi.sellevio_mesh

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A byte buffer owned by the native library: capacity and len are u64, data may be null when
 * len is 0. Its contents are big-endian.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue: RustBuffer(), Structure.ByValue

    /**
     * The view covers len bytes, not capacity. A null data pointer reads as an empty buffer.
     */
    fun asByteBuffer(): ByteBuffer =
        (data?.getByteBuffer(0, len) ?: ByteBuffer.allocate(0)).order(ByteOrder.BIG_ENDIAN)

    companion object {
        // A null data pointer counts as failure and throws, so lower can use data!! safely after
        // this returns.
        internal fun alloc(size: ULong): RustBuffer.ByValue = uniffiRustCall() { status ->
            UniffiLib.INSTANCE.ffi_sellevio_mesh_rustbuffer_alloc(size.toLong(), status)
        }.also {
            if (it.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
        }

        // Hands a buffer that came from the native side back to it, exactly once.
        internal fun free(buf: RustBuffer.ByValue) = uniffiRustCall() { status ->
            UniffiLib.INSTANCE.ffi_sellevio_mesh_rustbuffer_free(buf, status)
        }
    }
}
