/*
 * Declares each operation that MeshHandle forwards to its native object. Five take a nowSecs
 * timestamp. Six return byte arrays or lists of them, while handle returns MeshOut values.
 */
package uniffi.sellevio_mesh

public interface MeshHandleInterface {
    
    fun `announce`(`nowSecs`: ULong): kotlin.ByteArray
    
    fun `broadcast`(`msgType`: kotlin.UByte, `payload`: kotlin.ByteArray, `nowSecs`: ULong): List<kotlin.ByteArray>
    
    fun `exportSecret`(): kotlin.ByteArray
    
    fun `handle`(`bytes`: kotlin.ByteArray, `nowSecs`: ULong): List<MeshOut>
    
    fun `myId`(): kotlin.ByteArray
    
    fun `onConnect`(`peer`: kotlin.ByteArray, `nowSecs`: ULong): List<kotlin.ByteArray>
    
    fun `onDisconnect`(`peer`: kotlin.ByteArray)
    
    fun `sendDirect`(`to`: kotlin.ByteArray, `msgType`: kotlin.UByte, `payload`: kotlin.ByteArray, `nowSecs`: ULong): List<kotlin.ByteArray>
    
    companion object
}
