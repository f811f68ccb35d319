/*
 * Declares, as a JNA Library interface, the native entry points of the mesh component, plus a
 * lazily loaded instance and a shared cleaner in its companion. The instance is built on first
 * access: the library is loaded, then the contract version and API checksums are checked before
 * any caller receives it. The mesh functions share one shape. A constructor or clone yields a
 * Pointer, methods take that Pointer first, results come back as RustBuffer values, and each
 * fallible call reports through a UniffiRustCallStatus passed last. The remaining functions manage
 * buffers and typed asynchronous futures.
 */
package uniffi.sellevio_mesh

import com.sun.jna.Library
import com.sun.jna.Pointer

internal interface UniffiLib : Library {
    companion object {
        /**
         * by lazy uses Kotlin's default synchronized mode, so the load and both checks run once
         * even under concurrent first access; if any step throws, the property stays uninitialized
         * and the next access runs the initializer again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            loadIndirect<UniffiLib>(componentName = "sellevio_mesh").also {
                // Both checks run inside also, before the value is stored, so whatever they report
                // happens before any code can call through the instance.
                uniffiCheckContractApiVersion(it)
                uniffiCheckApiChecksums(it)
            }
        }

        // Shared cleaner that releases Rust objects once they become unreachable
        internal val CLEANER: UniffiCleaner by lazy {
            // Created on first read of CLEANER, independently of INSTANCE, so reading one does not
            // build the other.
            UniffiCleaner.create()
        }
    }

    /**
     * clone yields a new Pointer from an existing one and free takes a Pointer back, so every
     * Pointer obtained from clone or a constructor is one that free can consume.
     */
    fun uniffi_sellevio_mesh_fn_clone_meshhandle(`ptr`: Pointer,`uniffiOutErr`: UniffiRustCallStatus, ): Pointer
    fun uniffi_sellevio_mesh_fn_free_meshhandle(`ptr`: Pointer,`uniffiOutErr`: UniffiRustCallStatus, ): Unit
    /**
     * Two constructors: one receives the secret as a serialized RustBuffer, the other takes only
     * the status; both return the raw Pointer that the methods below expect as ptr.
     */
    fun uniffi_sellevio_mesh_fn_constructor_meshhandle_from_secret(`secret`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): Pointer
    fun uniffi_sellevio_mesh_fn_constructor_meshhandle_generate(`uniffiOutErr`: UniffiRustCallStatus, ): Pointer
    /**
     * Five methods take a caller-supplied nowSecs Long (announce, broadcast, handle, on_connect
     * and send_direct), and each of them returns a RustBuffer by value.
     */
    fun uniffi_sellevio_mesh_fn_method_meshhandle_announce(`ptr`: Pointer,`nowSecs`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * msgType is a JNA Byte, a signed 8-bit value, so a type code of 200 crosses as -56 with the
     * same bit pattern.
     */
    fun uniffi_sellevio_mesh_fn_method_meshhandle_broadcast(`ptr`: Pointer,`msgType`: Byte,`payload`: RustBuffer.ByValue,`nowSecs`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_sellevio_mesh_fn_method_meshhandle_export_secret(`ptr`: Pointer,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_sellevio_mesh_fn_method_meshhandle_handle(`ptr`: Pointer,`bytes`: RustBuffer.ByValue,`nowSecs`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_sellevio_mesh_fn_method_meshhandle_my_id(`ptr`: Pointer,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun uniffi_sellevio_mesh_fn_method_meshhandle_on_connect(`ptr`: Pointer,`peer`: RustBuffer.ByValue,`nowSecs`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * on_disconnect is the only method here returning Unit, so its call status is its sole output.
     */
    fun uniffi_sellevio_mesh_fn_method_meshhandle_on_disconnect(`ptr`: Pointer,`peer`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): Unit
    fun uniffi_sellevio_mesh_fn_method_meshhandle_send_direct(`ptr`: Pointer,`to`: RustBuffer.ByValue,`msgType`: Byte,`payload`: RustBuffer.ByValue,`nowSecs`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * There are ten checksum functions, one for each of the eight methods and two constructors
     * above; each takes no arguments and returns a 16-bit Short, with no status argument.
     */
    fun uniffi_sellevio_mesh_checksum_method_meshhandle_announce(
        
    ): Short
    fun uniffi_sellevio_mesh_checksum_method_meshhandle_broadcast(
        
    ): Short
    fun uniffi_sellevio_mesh_checksum_method_meshhandle_export_secret(
        
    ): Short
    fun uniffi_sellevio_mesh_checksum_method_meshhandle_handle(
        
    ): Short
    fun uniffi_sellevio_mesh_checksum_method_meshhandle_my_id(
        
    ): Short
    fun uniffi_sellevio_mesh_checksum_method_meshhandle_on_connect(
        
    ): Short
    fun uniffi_sellevio_mesh_checksum_method_meshhandle_on_disconnect(
        
    ): Short
    fun uniffi_sellevio_mesh_checksum_method_meshhandle_send_direct(
        
    ): Short
    fun uniffi_sellevio_mesh_checksum_constructor_meshhandle_from_secret(
        
    ): Short
    fun uniffi_sellevio_mesh_checksum_constructor_meshhandle_generate(
        
    ): Short
    /**
     * Like the checksums, this returns a plain value and takes no call-status argument.
     */
    fun ffi_sellevio_mesh_uniffi_contract_version(
        
    ): Int
    /**
     * Each result type gets four future functions sharing one handle Long: poll hands over the
     * continuation callback together with callbackData, complete fetches the result and fills the
     * status, and cancel and free end the future. This group covers Pointer results.
     */
    fun ffi_sellevio_mesh_rust_future_poll_pointer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_cancel_pointer(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_free_pointer(
        `handle`: Long,
    ): Unit
    /**
     * complete_pointer returns the Pointer result directly, matching how the synchronous
     * constructors return theirs.
     */
    fun ffi_sellevio_mesh_rust_future_complete_pointer(`handle`: Long, `uniffiOutErr`: UniffiRustCallStatus, ): Pointer
    /**
     * This group covers futures whose result arrives as a RustBuffer, such as serialized records.
     */
    fun ffi_sellevio_mesh_rust_future_poll_rust_buffer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_cancel_rust_buffer(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_free_rust_buffer(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_complete_rust_buffer(`handle`: Long, `uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun ffi_sellevio_mesh_rust_future_poll_void(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_cancel_void(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_free_void(
        `handle`: Long,
    ): Unit
    /**
     * complete_void returns Unit, so for these futures the status is the only thing complete
     * reports.
     */
    fun ffi_sellevio_mesh_rust_future_complete_void(`handle`: Long, `uniffiOutErr`: UniffiRustCallStatus, ): Unit
    /**
     * alloc takes the requested size as a Long, from_bytes builds a RustBuffer from a ForeignBytes
     * struct, and free releases a buffer.
     */
    fun ffi_sellevio_mesh_rustbuffer_alloc(`size`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun ffi_sellevio_mesh_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    fun ffi_sellevio_mesh_rustbuffer_free(`buf`: RustBuffer.ByValue,`uniffiOutErr`: UniffiRustCallStatus, ): Unit
    /**
     * reserve takes the buffer by value and returns a new ByValue struct, so callers must continue
     * with the returned buffer because the passed struct cannot be updated in place.
     */
    fun ffi_sellevio_mesh_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,`uniffiOutErr`: UniffiRustCallStatus, ): RustBuffer.ByValue
    /**
     * Unsigned and signed variants share a Kotlin type of the same width: u8 and i8 both complete
     * as Byte, so a u8 result of 255 arrives as -1 and needs toUByte or an and with 0xFF to read
     * as 255.
     */
    fun ffi_sellevio_mesh_rust_future_poll_u8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_cancel_u8(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_free_u8(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_complete_u8(`handle`: Long, `uniffiOutErr`: UniffiRustCallStatus, ): Byte
    fun ffi_sellevio_mesh_rust_future_poll_i8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_cancel_i8(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_free_i8(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_complete_i8(`handle`: Long, `uniffiOutErr`: UniffiRustCallStatus, ): Byte
    /**
     * u16 and i16 both complete as Short, so a u16 result of 65535 arrives as -1.
     */
    fun ffi_sellevio_mesh_rust_future_poll_u16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_cancel_u16(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_free_u16(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_complete_u16(`handle`: Long, `uniffiOutErr`: UniffiRustCallStatus, ): Short
    fun ffi_sellevio_mesh_rust_future_poll_i16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_cancel_i16(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_free_i16(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_complete_i16(`handle`: Long, `uniffiOutErr`: UniffiRustCallStatus, ): Short
    /**
     * u32 and i32 both complete as Int, so a u32 result of 4294967295 arrives as -1.
     */
    fun ffi_sellevio_mesh_rust_future_poll_u32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_cancel_u32(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_free_u32(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_complete_u32(`handle`: Long, `uniffiOutErr`: UniffiRustCallStatus, ): Int
    fun ffi_sellevio_mesh_rust_future_poll_i32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_cancel_i32(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_free_i32(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_complete_i32(`handle`: Long, `uniffiOutErr`: UniffiRustCallStatus, ): Int
    /**
     * u64 and i64 both complete as Long, so any u64 above Long.MAX_VALUE comes back negative.
     */
    fun ffi_sellevio_mesh_rust_future_poll_u64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_cancel_u64(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_free_u64(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_complete_u64(`handle`: Long, `uniffiOutErr`: UniffiRustCallStatus, ): Long
    fun ffi_sellevio_mesh_rust_future_poll_i64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_cancel_i64(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_free_i64(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_complete_i64(`handle`: Long, `uniffiOutErr`: UniffiRustCallStatus, ): Long
    /**
     * f32 completes as Float and f64 as Double, which match the native widths with no
     * reinterpretation.
     */
    fun ffi_sellevio_mesh_rust_future_poll_f32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_cancel_f32(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_free_f32(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_complete_f32(`handle`: Long, `uniffiOutErr`: UniffiRustCallStatus, ): Float
    fun ffi_sellevio_mesh_rust_future_poll_f64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_cancel_f64(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_free_f64(
        `handle`: Long,
    ): Unit
    fun ffi_sellevio_mesh_rust_future_complete_f64(`handle`: Long, `uniffiOutErr`: UniffiRustCallStatus, ): Double
    
}
