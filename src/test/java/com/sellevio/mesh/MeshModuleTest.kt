/*
 * Checks MeshModule's promise results and events as JavaScript sees them, using a fresh MeshHost
 * per test whose call() returns either the resolved value or a Rejection. start() resolves a map
 * with myId and a base64 secret, broadcast and sendDirect resolve a frame count, and stop resolves
 * true. Peers are Phones made before start() and then connected. Their received() decodes only the
 * last frame written to them, so each check reads it right after the step that wrote it.
 */
package com.sellevio.mesh

import com.facebook.react.bridge.JavaOnlyMap
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uniffi.sellevio_mesh.MeshOut

@RunWith(RobolectricTestRunner::class)
class MeshModuleTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own host, events and
     * static mock.
     */
    private val host = MeshHost()
    private val module = host.module

    @After
    fun close() = host.close()

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun start(secret: String? = null) = host.call("start") { module.start(secret, it) }
    private fun myId() = (start() as JavaOnlyMap).getString("myId")!!
    private fun stop() = host.call("stop") { module.stop(it) }
    private fun broadcast(bytes: ByteArray) = host.call("broadcast") { module.broadcast(b64(bytes), it) }
    private fun sendDirect(peer: String, bytes: ByteArray) =
        host.call("sendDirect") { module.sendDirect(peer, b64(bytes), it) }
    private fun getState() = host.call("getState") { module.getState(it) } as JavaOnlyMap
    private fun code(result: Any?) = (result as Rejection).code
    private fun delivered(outs: List<MeshOut>) = outs.filterIsInstance<MeshOut.Deliver>().single()
    private fun events(name: String) = host.events.filter { it.first == name }.map { it.second as JavaOnlyMap }

    @Test
    fun startGivesAnIdentityThatItsSecretKeeps() {
        val started = start() as JavaOnlyMap
        val myId = started.getString("myId")!!
        // The id is 8 bytes, shown as 16 hex characters.
        assertEquals(16, myId.length)
        assertEquals(true, stop())
        assertEquals(myId, (start(started.getString("secret")) as JavaOnlyMap).getString("myId"))
        // A 5-byte secret is rejected with MESH_START instead of resolving.
        assertEquals("MESH_START", code(start(b64(ByteArray(5)))))
        shadowOf(host.adapter).setEnabled(false)
        assertEquals("BT_OFF", code(start()))
        // The test expects no mesh to be running after the two rejected starts, even though the
        // earlier start was never stopped.
        assertEquals(false, getState().getBoolean("running"))
    }

    @Test
    fun sendsNeedARunningMesh() {
        assertEquals("NO_MESH", code(broadcast(ByteArray(1))))
        assertEquals("NO_MESH", code(sendDirect("0011223344556677", ByteArray(1))))
        start()
        assertEquals(true, stop())
        assertEquals("NO_MESH", code(broadcast(ByteArray(1))))
    }

    @Test
    fun broadcastSendsEveryFrameOnEveryLink() {
        // Both phones exist before myId() starts the mesh, so the scan opens a connection to each
        // of them.
        val phones = listOf(host.Phone("00:11:22:33:44:10"), host.Phone("00:11:22:33:44:11"))
        val myId = myId()
        phones.forEach { it.connect() }
        assertEquals(1, broadcast("hi".toByteArray()))
        for (phone in phones) {
            val d = delivered(phone.received())
            assertEquals(myId, d.from.toHex())
            assertEquals(1, d.msgType.toInt())
            assertArrayEquals("hi".toByteArray(), d.payload)
        }
        // "hi" fits in one frame, while 300 bytes, at the 147 payload bytes per frame implied by
        // MeshHandleTest's limit, need 3.
        assertEquals(3, broadcast(ByteArray(300)))
    }

    @Test
    fun sendDirectReachesItsPeer() {
        val phone = host.Phone("00:11:22:33:44:12")
        start()
        phone.connect()
        // The target is given as the phone's 8-byte id in hex.
        assertEquals(1, sendDirect(phone.mesh.myId().toHex(), "x".toByteArray()))
        assertArrayEquals("x".toByteArray(), delivered(phone.received()).payload)
        // Both non-hex text and a 2-byte id are rejected with MESH_SEND.
        assertEquals("MESH_SEND", code(sendDirect("zz11223344556677", ByteArray(1))))
        assertEquals("MESH_SEND", code(sendDirect("0011", ByteArray(1))))
    }

    @Test
    fun getStateReportsRunningLinksAndId() {
        val before = getState()
        assertEquals(false, before.getBoolean("running"))
        // Before any start there is no identity, so myId is null.
        assertNull(before.getString("myId"))
        val phone = host.Phone("00:11:22:33:44:13")
        val myId = myId()
        phone.connect()
        val state = getState()
        assertEquals(true, state.getBoolean("running"))
        assertEquals(1, state.getInt("links"))
        assertEquals(myId, state.getString("myId"))
    }

    @Test
    fun incomingFramesAreRelayedAndEmitted() {
        val (a, b) = listOf(host.Phone("00:11:22:33:44:14"), host.Phone("00:11:22:33:44:15"))
        start()
        a.connect()
        b.connect()
        // a's frame is emitted once as MeshMessage with the payload back in base64, and it is also
        // relayed on to b.
        a.notify(a.mesh.broadcast(1u, "yo".toByteArray(), now()).single())
        val message = events("MeshMessage").single()
        assertEquals(a.mesh.myId().toHex(), message.getString("from"))
        assertEquals(1, message.getInt("type"))
        assertEquals(b64("yo".toByteArray()), message.getString("payload"))
        assertEquals(a.mesh.myId().toHex(), delivered(b.received()).from.toHex())

        // A 3-byte scrap and an hour-old frame are both dropped, so no new event is emitted and
        // the count stays 1.
        a.notify(byteArrayOf(1, 2, 3))
        a.notify(a.mesh.broadcast(1u, "old".toByteArray(), now() - 3600u).single())
        assertEquals(1, events("MeshMessage").size)
    }

    @Test
    fun linkChangesAreEmittedAndGrowthAnnounces() {
        val phone = host.Phone("00:11:22:33:44:16")
        val myId = myId()
        phone.connect()
        // Gaining a link makes the module announce itself there, with msgType 0.
        val announce = delivered(phone.received())
        assertEquals(0, announce.msgType.toInt())
        assertEquals(myId, announce.from.toHex())
        shadowOf(phone.gatt).notifyDisconnection(phone.device.address)
        // MeshLinks fires once per change and carries the link count after it: 1 on connect, 0 on
        // disconnect.
        assertEquals(listOf(1, 0), events("MeshLinks").map { it.getInt("count") })
    }
}
