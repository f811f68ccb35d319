/*
 * Models each result from handle as either a Send carrying bytes or a Deliver carrying sender
 * bytes, message type and payload.
 */
package uniffi.sellevio_mesh

sealed class MeshOut {
    
    data class Send(
        val `bytes`: kotlin.ByteArray
        ) : MeshOut() {
        companion object
    }
    
    data class Deliver(
        val `from`: kotlin.ByteArray, 
        val `msgType`: kotlin.UByte, 
        val `payload`: kotlin.ByteArray
        ) : MeshOut() {
        companion object
    }
    

    
    companion object
}
