/*
 * Mirrors a native struct so JNA can pass bytes held by Kotlin by value, with fields laid out in
 * FieldOrder.
 */
package uniffi.sellevio_mesh

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Bytes owned by Kotlin that the native side only reads: an i32 length, then the data.
 */
@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
