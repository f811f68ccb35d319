/*
 * Declares the conversions that every type needs to cross to the native library, either directly
 * or as one field inside a serialized buffer.
 */
package uniffi.sellevio_mesh

import java.nio.ByteBuffer

/**
 * Moves a Kotlin value across the FFI: lift and lower convert to and from the FFI type, while
 * read, write and allocationSize handle the value inside a RustBuffer.
 */
interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    fun read(buf: ByteBuffer): KotlinType
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)
}
