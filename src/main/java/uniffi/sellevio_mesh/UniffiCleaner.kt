/*
 * Hides two cleaner implementations behind one interface so a native object can be released either
 * when its Kotlin wrapper becomes unreachable or when clean() is called explicitly.
 */
package uniffi.sellevio_mesh

/**
 * Runs a clean-up task once its value is unreachable, or earlier when clean() is called; either
 * way the task runs at most once.
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}

// java.lang.ref.Cleaner, from Java 9 and Android API 33.
class JavaLangRefCleaner : UniffiCleaner {
    /**
     * Each JavaLangRefCleaner creates its own Cleaner, and with it its own cleaning thread.
     */
    private val cleaner = java.lang.ref.Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        // Wraps the platform Cleanable so callers only ever see UniffiCleaner.Cleanable.
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            override fun clean() = cleanable.clean()
        }
    }
}

// JNA's own cleaner, for runtimes without java.lang.ref.Cleaner.
class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        // Same wrapping as JavaLangRefCleaner, but over JNA's Cleanable.
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            override fun clean() = cleanable.clean()
        }
    }
}
