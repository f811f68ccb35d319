/*
 * Marker passed to MeshHandle's second constructor to build a handle with no native pointer.
 */
package uniffi.sellevio_mesh

public object NoPointer
