/*
 * Exposes a React Native module named "Mesh" that pairs a MeshHandle identity with a MeshBle
 * transport. start builds the handle first, then the transport, whose callbacks feed incoming
 * bytes to onFrame and link counts to onLinks. broadcast and sendDirect decode Base64 payloads,
 * ask the handle for frames and pass each frame to the transport. Incoming frames go through
 * handle.handle: Send outputs are re-sent over BLE and Deliver outputs become "MeshMessage"
 * events. A non-null handle means the mesh is running, so broadcast and sendDirect reject with
 * NO_MESH until start succeeds.
 */
package com.sellevio.mesh

import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import uniffi.sellevio_mesh.MeshHandle
import uniffi.sellevio_mesh.MeshOut

/**
 * RN ↔ Rust bridge. JS: NativeModules.Mesh.{start,stop,broadcast,sendDirect,getState}.
 * Events out: "MeshMessage" {from,type,payload}, "MeshLinks" {count}.
 */
class MeshModule(private val reactCtx: ReactApplicationContext) : ReactContextBaseJavaModule(reactCtx) {

    companion object {
        /**
         * Message type stamped on every app payload sent by broadcast and sendDirect.
         */
        private const val APP_TYPE: UByte = 0x01u
        private const val TAG = "MeshModule"
    }

    override fun getName() = "Mesh"

    private var handle: MeshHandle? = null
    private var ble: MeshBle? = null
    /**
     * Compared in onLinks to detect a rise in link count; stop resets it to 0 so the first links
     * after a restart count as new.
     */
    @Volatile private var lastLinks: Int = 0

    /**
     * Unix time in whole seconds, passed to every handle call as the current time.
     */
    private fun nowSeconds(): ULong = (System.currentTimeMillis() / 1000).toULong()
    /**
     * No-op, because events are emitted whether or not JS registered listeners.
     */
    @ReactMethod fun addListener(eventName: String) {}

    @ReactMethod fun removeListeners(count: Int) {}

    /**
     * Failures are logged and swallowed so the BLE callbacks that emit never throw.
     */
    private fun emit(event: String, params: WritableMap) {
        try {
            reactCtx
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(event, params)
        } catch (e: Exception) { Log.w(TAG, "emit $event failed: ${e.message}") }
    }

    /** start(secretB64?) -> { myId (hex), secret (b64) }. Pass secret to reuse a stable identity. */
    @ReactMethod
    fun start(secretB64: String?, promise: Promise) {
        try {
            // A supplied secret restores the same identity (myId), while null creates a new one.
            val h = if (secretB64 != null) {
                MeshHandle.fromSecret(Base64.decode(secretB64, Base64.NO_WRAP))
            } else {
                MeshHandle.generate()
            }
            // Set before the transport starts so frames arriving after b.start() find a handle in
            // onFrame.
            handle = h

            val b = MeshBle(
                context = reactCtx.applicationContext,
                onPayload = { bytes -> onFrame(bytes) },
                onLinksChanged = { n -> onLinks(n) },
            )
            // Stops any transport from an earlier start so two transports never run at once.
            ble?.stop()
            ble = b
            if (!b.isSupported()) {
                // Clearing both fields makes getState report running=false after a BT_OFF
                // rejection.
                handle = null
                ble = null
                promise.reject("BT_OFF", "Bluetooth is off or unsupported"); return
            }
            b.start()

            val result = Arguments.createMap().apply {
                putString("myId", h.myId().toHex())
                putString("secret", Base64.encodeToString(h.exportSecret(), Base64.NO_WRAP))
            }
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "start failed", e)
            // Any failure, including malformed Base64, rejects with MESH_START.
            promise.reject("MESH_START", e.message, e)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        try {
            ble?.stop()
            ble = null
            handle = null
            lastLinks = 0
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("MESH_STOP", e.message, e)
        }
    }

    @ReactMethod
    fun broadcast(payloadB64: String, promise: Promise) {
        // JS gets the frame count, e.g. a payload split into 3 frames resolves with 3.
        val h = handle ?: run { promise.reject("NO_MESH", "mesh not started"); return }
        try {
            val pl = Base64.decode(payloadB64, Base64.NO_WRAP)
            val frames = h.broadcast(APP_TYPE, pl, nowSeconds())
            frames.forEach { ble?.send(it) }
            promise.resolve(frames.size)
        } catch (e: Exception) {
            promise.reject("MESH_SEND", e.message, e)
        }
    }

    @ReactMethod
    fun sendDirect(peerHex: String, payloadB64: String, promise: Promise) {
        val h = handle ?: run { promise.reject("NO_MESH", "mesh not started"); return }
        try {
            // Malformed hex throws NumberFormatException, which is caught below and rejected as
            // MESH_SEND.
            val peer = peerHex.fromHex()
            val pl = Base64.decode(payloadB64, Base64.NO_WRAP)
            val frames = h.sendDirect(peer, APP_TYPE, pl, nowSeconds())
            frames.forEach { ble?.send(it) }
            promise.resolve(frames.size)
        } catch (e: Exception) {
            promise.reject("MESH_SEND", e.message, e)
        }
    }

    @ReactMethod
    fun getState(promise: Promise) {
        val result = Arguments.createMap().apply {
            putBoolean("running", handle != null)
            // Reads the live count from the transport rather than lastLinks.
            putInt("links", ble?.linkCount() ?: 0)
            // myId is null when not running, which JS receives as null.
            putString("myId", handle?.myId()?.toHex())
        }
        promise.resolve(result)
    }

    // frame arrived from a link -> router -> output actions
    private fun onFrame(bytes: ByteArray) {
        // Frames that arrive after stop are dropped.
        val h = handle ?: return
        val outs: List<MeshOut> = try {
            h.handle(bytes, nowSeconds())
        } catch (e: Exception) {
            // An undecodable frame is logged and produces no outputs.
            Log.w(TAG, "handle: ${e.message}"); return
        }
        for (o in outs) when (o) {
            is MeshOut.Send -> ble?.send(o.bytes)
            is MeshOut.Deliver -> {
                val msg = Arguments.createMap().apply {
                    putString("from", o.from.toHex())
                    // msgType is a UByte, so JS always sees the type as 0..255.
                    putInt("type", o.msgType.toInt())
                    putString("payload", Base64.encodeToString(o.payload, Base64.NO_WRAP))
                }
                emit("MeshMessage", msg)
            }
        }
    }

    private fun onLinks(n: Int) {
        val m = Arguments.createMap().apply { putInt("count", n) }
        emit("MeshLinks", m)
        // An announce goes out only when the count rises, e.g. 1→2 announces but 2→1 does not.
        if (n > lastLinks) {
            // new links appeared -> re-announce so the new peers hear from us
            val h = handle
            if (h != null) ble?.send(h.announce(nowSeconds()))
        }
        lastLinks = n
    }

}

/**
 * Each byte becomes two lowercase hex digits, e.g. [0x0a, 0xff] gives "0aff".
 */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

/**
 * Each pair of characters becomes one byte, e.g. "0aff" gives [10, -1].
 */
internal fun String.fromHex(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()
