package uniffi.sellevio_mesh

// Default error handling methods for `UniffiRustCallStatus`
interface UniffiRustCallStatusErrorHandler<E> {
    /**
     * Turns an error buffer into E. The shown implementation frees the buffer before returning.
     */
    fun lift(error_buf: RustBuffer.ByValue): E;
}
