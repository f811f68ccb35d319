/*
 * Tests the MeshHandle router on its own: several handles play phones, and frames are passed
 * between them by hand without Bluetooth. broadcast, sendDirect, announce and onConnect produce
 * frames. handle takes one frame along with the receiver's clock and returns Deliver outcomes for
 * this node and Send outcomes to relay. It throws InternalException for a frame it will not
 * accept. Byte 2 of a frame is its ttl, which the tests read to tell whether a route is known.
 */
package uniffi.sellevio_mesh

import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshHandleTest {
    /**
     * Seconds, the time unit every router call takes.
     */
    private val now = (System.currentTimeMillis() / 1000).toULong()
    private val app: UByte = 1u

    private fun delivered(outs: List<MeshOut>) = outs.filterIsInstance<MeshOut.Deliver>()
    private fun relayed(outs: List<MeshOut>) = outs.filterIsInstance<MeshOut.Send>().map { it.bytes }

    @Test
    fun identityComesFromTheSecret() {
        MeshHandle.generate().use { a ->
            val secret = a.exportSecret()
            assertEquals(32, secret.size)
            // The id is the first 8 bytes of SHA-256 over the 32-byte secret.
            val id = MessageDigest.getInstance("SHA-256").digest(secret).copyOf(8)
            assertArrayEquals(id, a.myId())
            MeshHandle.fromSecret(secret).use { b -> assertArrayEquals(id, b.myId()) }
        }
        assertThrows(InternalException::class.java) { MeshHandle.fromSecret(ByteArray(5)) }
    }

    @Test
    fun broadcastIsDeliveredAndRelayed() {
        val a = MeshHandle.generate()
        val b = MeshHandle.generate()
        val frames = a.broadcast(app, "hi".toByteArray(), now)
        assertEquals(1, frames.size)
        val outs = b.handle(frames[0], now)
        val d = delivered(outs).single()
        assertArrayEquals(a.myId(), d.from)
        assertEquals(app, d.msgType)
        assertArrayEquals("hi".toByteArray(), d.payload)
        // The relay is the same frame with ttl 7 - 1.
        assertArrayEquals(frames[0].copyOf().also { it[2] = 6 }, relayed(outs).single())
        // An empty payload still makes one frame; more than 255 frames is refused.
        assertEquals(1, a.broadcast(app, ByteArray(0), now).size)
        // 147 * 255 + 1 bytes is one byte more than 255 frames of 147 bytes can hold.
        assertThrows(InternalException::class.java) { a.broadcast(app, ByteArray(147 * 255 + 1), now) }
    }

    @Test
    fun fragmentsAreReassembledInOrder() {
        val a = MeshHandle.generate()
        val b = MeshHandle.generate()
        // Filled with bytes 0..399 so the reassembly order shows in the content; 400 bytes need 3
        // frames.
        val payload = ByteArray(400) { it.toByte() }
        val frames = a.broadcast(app, payload, now)
        assertEquals(3, frames.size)
        assertTrue(frames.all { it.size <= 180 })
        // Fed out of order, frames 2 and 0 deliver nothing. The last missing piece then yields the
        // whole payload once, in its original order.
        assertTrue(delivered(b.handle(frames[2], now)).isEmpty())
        assertTrue(delivered(b.handle(frames[0], now)).isEmpty())
        assertArrayEquals(payload, delivered(b.handle(frames[1], now)).single().payload)
    }

    @Test
    fun sendDirectReachesOnlyItsTarget() {
        val a = MeshHandle.generate()
        val b = MeshHandle.generate()
        val c = MeshHandle.generate()
        val frame = a.sendDirect(b.myId(), app, "x".toByteArray(), now).single()
        val atC = c.handle(frame, now)
        assertTrue(delivered(atC).isEmpty())
        // c is not the target, so it only relays.
        assertEquals(1, relayed(atC).size)
        val atB = b.handle(frame, now)
        // The target delivers the message and does not relay it.
        assertTrue(relayed(atB).isEmpty())
        assertArrayEquals("x".toByteArray(), delivered(atB).single().payload)
        // A 7-byte id is one byte short of the 8 bytes an id has.
        assertThrows(InternalException::class.java) { a.sendDirect(ByteArray(7), app, ByteArray(1), now) }
    }

    @Test
    fun announcesSetRoutes() {
        val a = MeshHandle.generate()
        val b = MeshHandle.generate()
        val c = MeshHandle.generate()
        // Reads the ttl of the first frame sendDirect would send to peer: 7 when no route is
        // known, otherwise the hop count to peer.
        val ttlTo = { h: MeshHandle, peer: ByteArray -> h.sendDirect(peer, app, ByteArray(1), now)[0][2].toInt() }
        assertEquals(7, ttlTo(b, a.myId()))
        val outs = b.handle(a.announce(now), now)
        assertEquals(0, delivered(outs).single().msgType.toInt())
        // a's announce reached b directly, so b's route to a is 1 hop; c, which hears b's relay,
        // counts 2.
        assertEquals(1, ttlTo(b, a.myId()))
        c.handle(relayed(outs).single(), now)
        assertEquals(2, ttlTo(c, a.myId()))

        val greeting = c.onConnect(b.myId(), now).single()
        assertEquals(0, greeting[1].toInt())
        assertEquals(1, ttlTo(c, b.myId()))
        // Dropping the link forgets the route, so the ttl falls back to 7.
        c.onDisconnect(b.myId())
        assertEquals(7, ttlTo(c, b.myId()))
    }

    @Test
    fun badOwnAndRepeatedFrames() {
        val a = MeshHandle.generate()
        val b = MeshHandle.generate()
        val frame = a.broadcast(app, "y".toByteArray(), now)[0]
        val undecodable = listOf(
            frame.copyOf(32),
            frame.copyOf().also { it[0] = 2 },
            frame.copyOf().also { it[32] = 0 },
            frame.copyOf().also { it[31] = 1 },
        )
        // Each of the four cut or altered copies is rejected with an exception rather than
        // silently dropped.
        for (f in undecodable) assertThrows(InternalException::class.java) { b.handle(f, now) }
        // The receiver's clock decides freshness: 601 s after the stamp is too old, and 61 s
        // before it is too early.
        assertThrows(InternalException::class.java) { b.handle(frame, now + 601u) }
        assertThrows(InternalException::class.java) { b.handle(frame, now - 61u) }

        // A node ignores a frame it sent itself.
        assertTrue(a.handle(frame, now).isEmpty())
        // The rejected calls above did not mark this frame as seen, so b now gives a Deliver plus
        // a relay Send. The repeat yields nothing.
        assertEquals(2, b.handle(frame, now).size)
        assertTrue(b.handle(frame, now).isEmpty())
    }

    @Test
    fun destroyedHandleThrows() {
        val a = MeshHandle.generate()
        a.destroy()
        // close() after destroy() does not throw; only using the handle afterwards does.
        a.close()
        assertThrows(IllegalStateException::class.java) { a.myId() }
    }
}
