/*
 * Holds the call plumbing that every binding uses. A call into the native library passes a status
 * structure, and the code left in it decides whether the result is returned, a declared error is
 * thrown, or InternalException is thrown. The reverse direction, Kotlin code called from native,
 * catches exceptions and writes them into the status instead. Loading applies the library-name
 * override and then checks the contract version and the per-method checksums, so mismatched
 * binaries fail before any method runs. use and the cleaner factory cover releasing native
 * objects.
 */
package uniffi.sellevio_mesh

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Status codes as they appear in UniffiRustCallStatus.code after a call.
 */
const val UNIFFI_CALL_SUCCESS = 0.toByte()

const val UNIFFI_CALL_ERROR = 1.toByte()

const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

private fun <U, E: kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    // A new status object for every call, so no code carries over from an earlier call.
    var status = UniffiRustCallStatus();
    // The callback fills status; its return value means nothing unless the check below finds
    // success.
    val return_value = callback(status)
    // This throws on any failure, so return_value reaches the caller only on success.
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

internal fun<E: kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // A declared error; the handler turns the buffer into the typed exception.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // a panic may carry its message in the error buffer; an empty buffer means no message
        if (status.error_buf.len > 0) {
            // FfiConverterString.lift reads the message and frees the error buffer.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        // Any code other than 0, 1 or 2.
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Call a rust function that has no declared error type
internal fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Used for calls with no declared error type, so a status of UNIFFI_CALL_ERROR is passed to
    // this handler.
    val errorHandler = UniffiNullRustCallStatusErrorHandler
    // This takes the same path as a call with a declared error, only with a handler for calls that
    // declare none.
    return uniffiRustCallWithError(errorHandler, callback);
}

// Run a foreign-implemented call and report any exception back through the call status
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    // The status is touched only when something throws. On success it stays as the caller passed
    // it, and writeReturn stores the result.
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // Any exception becomes code 2 carrying its toString() text; Throwables that are not
        // Exceptions are not caught.
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        // toString() gives the class name plus the message, for example
        // "java.lang.IllegalStateException: boom".
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

// Like uniffiTraitInterfaceCall, but exceptions of type E are lowered as declared errors
internal inline fun <T, reified E : Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // reified E makes this runtime type check possible; other exceptions fall through to the
        // unexpected-error path.
        if (e is E) {
            // Code 1 tells the native side to read error_buf as its declared error type.
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

@Synchronized
internal fun findLibraryName(componentName: String): String {
    // Setting this system property replaces the native library name passed to JNA.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    // Without an override, JNA maps this base name to the platform's file name, such as a lib
    // prefix and .so suffix on Android.
    return "sellevio_mesh"
}

internal inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    // The reified Lib class lets JNA bind the interface's declared functions to the library's
    // symbols by name.
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindingsContractVersion = 26
    // Get the scaffolding contract version by calling into the dylib
    val scaffoldingContractVersion = lib.ffi_sellevio_mesh_uniffi_contract_version()
    // The library must report the same contract version as these bindings, or no call is
    // attempted.
    if (bindingsContractVersion != scaffoldingContractVersion) {
        // Thrown from the loader path, so no binding can be used with a library that reports
        // another version.
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    // Each checksum must match the value built into the library; the first mismatch throws before
    // any method can be called.
    if (lib.uniffi_sellevio_mesh_checksum_method_meshhandle_announce() != 41134.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sellevio_mesh_checksum_method_meshhandle_broadcast() != 61731.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sellevio_mesh_checksum_method_meshhandle_export_secret() != 44035.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sellevio_mesh_checksum_method_meshhandle_handle() != 47047.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sellevio_mesh_checksum_method_meshhandle_my_id() != 56335.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sellevio_mesh_checksum_method_meshhandle_on_connect() != 17009.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sellevio_mesh_checksum_method_meshhandle_on_disconnect() != 45445.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sellevio_mesh_checksum_method_meshhandle_send_direct() != 27147.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sellevio_mesh_checksum_constructor_meshhandle_from_secret() != 43012.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_sellevio_mesh_checksum_constructor_meshhandle_generate() != 61080.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * destroy() runs even when block throws; errors from destroy are swallowed so the block's result
 * or exception is what reaches the caller.
 */
inline fun <T : Disposable?, R> T.use(block: (T)->R): R {
    // The return sits inside try, so destroy runs after block has produced its value but before
    // that value is returned.
    try {
        return block(this)
    } finally {
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }
}

// Prefer java.lang.ref.Cleaner when the runtime provides it, otherwise fall back to JNA's cleaner.
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // Only probes that the class exists; the loaded class itself is not used.
        Class.forName("java.lang.ref.Cleaner")
        // Reached only when Class.forName finds the class; on runtimes without it the
        // ClassNotFoundException selects the JNA cleaner.
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }
