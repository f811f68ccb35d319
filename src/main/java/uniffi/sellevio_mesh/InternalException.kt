package uniffi.sellevio_mesh

// Thrown for a call status that reports an unexpected error or a panic, with its message.
class InternalException(message: String) : kotlin.Exception(message)
