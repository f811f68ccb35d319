/*
 * Walks through the host module end to end and prints each step. Starting without a secret creates
 * an identity, and its secret later restarts that same identity. A second phone connects and sends
 * an announce frame and a broadcast frame. The module then broadcasts, sends directly to the
 * phone's id taken from the emitted events, reports its state and stops, and finally shows the
 * result a send gets once stopped.
 */
package com.sellevio.mesh

import com.facebook.react.bridge.JavaOnlyMap
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniffi.sellevio_mesh.MeshOut

/**
 * The host's part and no more, under Robolectric: calls NativeModules.Mesh as JavaScript would and
 * prints each promise's result and every event. A second MeshHandle plays another phone over
 * Robolectric's GATT shadows. Run: mvn -B -q test -Dtest=MeshExample (left out of the test run).
 */
@RunWith(RobolectricTestRunner::class)
class MeshExample {
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /**
     * Only Deliver outcomes are printed; any Send that the other phone's router would relay is
     * dropped here.
     */
    private fun show(outs: List<MeshOut>) = outs.filterIsInstance<MeshOut.Deliver>().forEach {
        println("  other phone got type ${it.msgType} from ${it.from.toHex()}: \"${String(it.payload)}\"")
    }

    @Test
    fun run() {
        MeshHost(print = true).use { host ->
            val mesh = host.module
            // The phone is made before start() so that its scan result is already queued when the
            // mesh scans, and connect() needs the GATT connection that scan leads to.
            val phone = host.Phone("00:11:22:33:44:55")
            val first = host.call("start()") { mesh.start(null, it) } as JavaOnlyMap
            host.call("stop()") { mesh.stop(it) }
            host.call("start(secret)") { mesh.start(first.getString("secret"), it) }

            println("the other phone comes in range")
            phone.connect()
            show(phone.received())
            phone.notify(phone.mesh.announce(now()))
            phone.notify(phone.mesh.broadcast(1u, "hello from the other phone".toByteArray(), now()).single())

            host.call("broadcast") { mesh.broadcast(b64("hello, mesh"), it) }
            show(phone.received())
            // MeshLinks events have no type key, so hasKey skips them. The first map with type 0
            // is the phone's announce, emitted as a message, and its from is the phone's id in
            // hex.
            val peer = host.events.map { it.second as JavaOnlyMap }
                .first { it.hasKey("type") && it.getInt("type") == 0 }.getString("from")!!
            host.call("sendDirect($peer)") { mesh.sendDirect(peer, b64("just for you"), it) }
            show(phone.received())
            host.call("getState") { mesh.getState(it) }
            host.call("stop()") { mesh.stop(it) }
            // Sent after stop, so what prints is a Rejection, not a frame count.
            host.call("broadcast") { mesh.broadcast(b64("anyone?"), it) }
        }
    }
}
