/*
 * Serializes a list of MeshOut values by handing each one to FfiConverterTypeMeshOut.
 */
package uniffi.sellevio_mesh

import java.nio.ByteBuffer

// An i32 count followed by each MeshOut in FfiConverterTypeMeshOut's layout.
object FfiConverterSequenceTypeMeshOut: FfiConverterRustBuffer<List<MeshOut>> {
    override fun read(buf: ByteBuffer): List<MeshOut> =
        List(buf.getInt()) { FfiConverterTypeMeshOut.read(buf) }

    /**
     * Four bytes for the count plus each element's own size. An empty list needs only 4.
     */
    override fun allocationSize(value: List<MeshOut>): ULong =
        4UL + value.sumOf { FfiConverterTypeMeshOut.allocationSize(it) }

    override fun write(value: List<MeshOut>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterTypeMeshOut.write(it, buf) }
    }
}
