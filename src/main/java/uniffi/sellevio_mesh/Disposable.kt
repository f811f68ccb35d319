/*
 * Defines destroy(); the companion destroys each Disposable argument and skips all others.
 */
package uniffi.sellevio_mesh

interface Disposable {
    fun destroy()
    companion object {
        fun destroy(vararg args: Any?) {
            args.filterIsInstance<Disposable>()
                .forEach(Disposable::destroy)
        }
    }
}
