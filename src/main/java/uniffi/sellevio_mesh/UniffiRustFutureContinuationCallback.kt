/*
 * JNA callback type the future poll functions accept alongside callbackData.
 */
package uniffi.sellevio_mesh

import com.sun.jna.Callback

fun interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(`data`: Long,`pollResult`: Byte,)
}
