/*
 * Passes MeshHandle objects across the FFI as raw native pointers.
 */
package uniffi.sellevio_mesh

import com.sun.jna.Pointer
import java.nio.ByteBuffer

// A MeshHandle crosses the FFI as its native pointer; inside a RustBuffer that is a u64.
object FfiConverterTypeMeshHandle: FfiConverter<MeshHandle, Pointer> {
    override fun lift(value: Pointer): MeshHandle = MeshHandle(value)

    /**
     * Lowering passes the pointer from uniffiClonePointer, not a stored field.
     */
    override fun lower(value: MeshHandle): Pointer = value.uniffiClonePointer()

    /**
     * Reading wraps the 8-byte value in a Pointer and lifts it into a new MeshHandle. Writing
     * stores the lowered pointer's numeric value.
     */
    override fun read(buf: ByteBuffer): MeshHandle = lift(Pointer(buf.getLong()))

    override fun allocationSize(value: MeshHandle): ULong = 8UL

    override fun write(value: MeshHandle, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
