/*
 * Wraps a native mesh object behind a JNA pointer so Kotlin can call it and free it safely across
 * threads. Each instance method takes a counted lease through callWithPointer, lowers its
 * arguments with FfiConverter objects, makes the native call inside uniffiRustCall, and lifts the
 * result. The shared callCounter holds one count for the handle itself plus one per call in
 * flight. The native free runs through the registered Cleanable only when that count reaches zero,
 * after destroy or close and after the last running call.
 */
package uniffi.sellevio_mesh

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class MeshHandle: Disposable, AutoCloseable, MeshHandleInterface
{

    // Registers the free action with the cleaner; destroy and callWithPointer invoke this same
    // Cleanable once the count reaches zero.
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Builds a handle with no native object: the clean action receives a null pointer and does
    // nothing, and any method call throws at pointer!! in uniffiClonePointer.
    constructor(noPointer: NoPointer) {
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1, the handle's own count, which destroy releases; each call in flight adds one,
    // and reaching 0 means the native object has been freed.
    private val callCounter: AtomicLong = AtomicLong(1)

    // Frees at once only when no call is in flight; otherwise the last call to finish in
    // callWithPointer performs the clean.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Lets use blocks end the handle; repeated closes do nothing because destroy flips
    // wasDestroyed only once.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Example: the counter is 1, a call raises it to 2, destroy meanwhile drops it to 1, and the
    // call's finally drops it to 0 and frees the object, so the object is never freed during a
    // call. The block receives a pointer from uniffiClonePointer, not the stored one.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy has run and every call has finished, so the native object is
            // already gone.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refuses to go past Long.MAX_VALUE rather than wrap to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Frees the Rust object; holds only the pointer, not the handle itself.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A null pointer, as from the NoPointer constructor, skips the native free.
            pointer?.let { ptr ->
                uniffiRustCall() { status ->
                    UniffiLib.INSTANCE.uniffi_sellevio_mesh_fn_free_meshhandle(ptr, status)
                }
            }
        }
    }

    // Asks the native side for a pointer to the same object for one call; the !! throws on a
    // handle built from NoPointer.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_sellevio_mesh_fn_clone_meshhandle(pointer!!, status)
        }
    }

    
    // Lowers the timestamp, runs the native call under a lease, and lifts the returned buffer into
    // a ByteArray.
    override fun `announce`(`nowSecs`: ULong): kotlin.ByteArray {
            return FfiConverterByteArray.lift(
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_sellevio_mesh_fn_method_meshhandle_announce(it,
        FfiConverterULong.lower(`nowSecs`),
        status)
}
    }
    )
    }
    
    // Lowers msgType, payload and nowSecs in the order the native function takes them, and lifts
    // one native sequence into a list of byte arrays.
    override fun `broadcast`(`msgType`: kotlin.UByte, `payload`: kotlin.ByteArray, `nowSecs`: ULong): List<kotlin.ByteArray> {
            return FfiConverterSequenceByteArray.lift(
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_sellevio_mesh_fn_method_meshhandle_broadcast(it,
        FfiConverterUByte.lower(`msgType`),
        FfiConverterByteArray.lower(`payload`),
        FfiConverterULong.lower(`nowSecs`),
        status)
}
    }
    )
    }
    
    override fun `exportSecret`(): kotlin.ByteArray {
            return FfiConverterByteArray.lift(
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_sellevio_mesh_fn_method_meshhandle_export_secret(it,
        status)
}
    }
    )
    }
    
    // Passes in received bytes and lifts the native answer into MeshOut values, each a Send or a
    // Deliver.
    override fun `handle`(`bytes`: kotlin.ByteArray, `nowSecs`: ULong): List<MeshOut> {
            return FfiConverterSequenceTypeMeshOut.lift(
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_sellevio_mesh_fn_method_meshhandle_handle(it,
        FfiConverterByteArray.lower(`bytes`),
        FfiConverterULong.lower(`nowSecs`),
        status)
}
    }
    )
    }
    
    override fun `myId`(): kotlin.ByteArray {
            return FfiConverterByteArray.lift(
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_sellevio_mesh_fn_method_meshhandle_my_id(it,
        status)
}
    }
    )
    }
    
    override fun `onConnect`(`peer`: kotlin.ByteArray, `nowSecs`: ULong): List<kotlin.ByteArray> {
            return FfiConverterSequenceByteArray.lift(
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_sellevio_mesh_fn_method_meshhandle_on_connect(it,
        FfiConverterByteArray.lower(`peer`),
        FfiConverterULong.lower(`nowSecs`),
        status)
}
    }
    )
    }
    
    // Has no result to lift, so the expression body just returns what callWithPointer yields.
    override fun `onDisconnect`(`peer`: kotlin.ByteArray)
        =
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_sellevio_mesh_fn_method_meshhandle_on_disconnect(it,
        FfiConverterByteArray.lower(`peer`),
        status)
}
    }
    
    // Lowers arguments in the same order as broadcast, with the target bytes first.
    override fun `sendDirect`(`to`: kotlin.ByteArray, `msgType`: kotlin.UByte, `payload`: kotlin.ByteArray, `nowSecs`: ULong): List<kotlin.ByteArray> {
            return FfiConverterSequenceByteArray.lift(
    callWithPointer {
    uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_sellevio_mesh_fn_method_meshhandle_send_direct(it,
        FfiConverterByteArray.lower(`to`),
        FfiConverterUByte.lower(`msgType`),
        FfiConverterByteArray.lower(`payload`),
        FfiConverterULong.lower(`nowSecs`),
        status)
}
    }
    )
    }
    
    

    
    companion object {
        
        /**
         * Lowers the secret bytes for the native constructor and lifts the returned pointer into a
         * new MeshHandle.
         */
        fun `fromSecret`(`secret`: kotlin.ByteArray): MeshHandle {
            return FfiConverterTypeMeshHandle.lift(uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_sellevio_mesh_fn_constructor_meshhandle_from_secret(FfiConverterByteArray.lower(`secret`),status)
})
        }
        
        /**
         * Takes no arguments; the native constructor creates the object, and its pointer is lifted
         * into a new handle.
         */
        fun `generate`(): MeshHandle {
            return FfiConverterTypeMeshHandle.lift(uniffiRustCall() { status ->
    UniffiLib.INSTANCE.uniffi_sellevio_mesh_fn_constructor_meshhandle_generate(status)
})
        }
        
    }
    
}
