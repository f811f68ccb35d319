package com.sellevio.mesh

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.`when`
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import uniffi.sellevio_mesh.MeshHandle
import uniffi.sellevio_mesh.MeshOut

/**
 * Plays React Native's part under Robolectric, for the example and the tests: a BridgeReactContext
 * on the application whose CatalystInstance hands back a recording RCTDeviceEventEmitter, and
 * Arguments.createMap() giving a JavaOnlyMap, as React Native's JNI maps don't load on the JVM.
 */
class MeshHost(private val print: Boolean = false) : AutoCloseable {
    /**
     * Every emitted event as (name, data), in emission order; callers filter it by name.
     */
    val events = mutableListOf<Pair<String, Any?>>()
    val app = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Initializers run in declaration order, so this static mock is live before the init block
     * builds the module. It stays registered on this thread until close(), and Mockito refuses a
     * second static mock of the same class on a thread while one is open.
     */
    private val arguments = mockStatic(Arguments::class.java).also {
        it.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    }
    val module: MeshModule

    init {
        // Enabled so that start() does not reject with BT_OFF.
        shadowOf(adapter).setEnabled(true)
        val context = BridgeReactContext(app)
        val catalyst = mock(CatalystInstance::class.java)
        `when`(catalyst.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(object : RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                events += eventName to data
                if (print) println("event $eventName $data")
            }
        })
        // Set by reflection so the context's JS module lookup reaches the mock instead of a real
        // bridge.
        ReflectionHelpers.setField(context, "mCatalystInstance", catalyst)
        // single() fails unless the package makes exactly one module.
        module = MeshPackage().createNativeModules(context).single() as MeshModule
    }

    /** Calls the module as JavaScript would; returns the resolved value or the Rejection. */
    fun call(name: String, method: (Promise) -> Unit): Any? {
        var result: Any? = null
        // The proxy answers every Promise method. resolve stores its first argument. Every other
        // method, meaning the reject overloads, stores a Rejection with the first argument as code
        // and the second, if there is one, as message.
        method(Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
            result = if (m.name == "resolve") args[0] else Rejection(args[0] as String, args.getOrNull(1))
            null
        } as Promise)
        // result is read as soon as method returns, so only a promise settled synchronously shows
        // up; one settled later leaves null.
        if (print) println("$name -> $result")
        return result
    }

    override fun close() = arguments.close()

    /** A second phone: its own router, found by the scan as a peripheral offering the service. */
    inner class Phone(address: String) {
        val mesh = MeshHandle.generate()
        val device = scannedPeer(adapter, address)
        // Null until connect(), and both received() and notify() depend on it being set.
        var gatt: BluetoothGatt? = null

        /** Lets the latest connection that MeshBle opened to this phone come up. */
        fun connect() {
            // last() throws if MeshBle opened no connection to this device, which is what happens
            // when the Phone was made after the scan ran.
            val g = shadowOf(device).bluetoothGatts.last()
            // Lets service discovery find the service, characteristic and descriptor that
            // peerService() lays out.
            shadowOf(g).addDiscoverableService(peerService())
            shadowOf(g).notifyConnection(device.address)
            gatt = g
        }

        /** What this phone's router makes of the latest frame written to it. */
        fun received(): List<MeshOut> = mesh.handle(shadowOf(gatt).latestWrittenBytes, now())

        /** This phone notifies a frame to MeshBle. */
        fun notify(frame: ByteArray) {
            // The service is there only after connect() has added peerService().
            val ch = gatt!!.getService(MeshBle.SERVICE_UUID).getCharacteristic(MeshBle.CHAR_UUID)
            // Calls MeshBle's GATT callback directly, as though the peer had notified this
            // characteristic.
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt!!, ch, frame)
        }
    }
}

data class Rejection(val code: String, val message: Any?)

/**
 * Unix time in whole seconds, the clock that frames are stamped and checked with; for example,
 * 5,500 ms becomes 5.
 */
fun now() = (System.currentTimeMillis() / 1000).toULong()

/** Advertisement bytes that carry the mesh service UUID, as a peer sends them. */
fun advertising(): ScanRecord {
    /**
     * BLE sends a 128-bit UUID least significant byte first. Writing the low 64 bits and then the
     * high 64 bits, each little-endian, reverses all 16 bytes.
     */
    val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(MeshBle.SERVICE_UUID.leastSignificantBits)
        .putLong(MeshBle.SERVICE_UUID.mostSignificantBits).array()
    /**
     * One advertising structure. The length 17 counts the type byte 0x07 (complete list of 128-bit
     * service UUIDs) plus the 16 UUID bytes.
     */
    return ScanRecord.parseFromBytes(byteArrayOf(17, 0x07) + uuid)
}

/** The service as a peer's GATT server offers it. */
fun peerService() = BluetoothGattService(MeshBle.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
    // The characteristic takes writes without response and sends notifications, which matches how
    // frames reach the phone (latestWrittenBytes) and leave it (onCharacteristicChanged).
    addCharacteristic(BluetoothGattCharacteristic(MeshBle.CHAR_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
        addDescriptor(BluetoothGattDescriptor(MeshBle.CCC_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
    })
}

/** A peer that the next scan finds; MeshBle's connection to it shows in its bluetoothGatts. */
fun scannedPeer(adapter: BluetoothAdapter, address: String): BluetoothDevice {
    val device = adapter.getRemoteDevice(address)
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, advertising(), -50, 0))
    return device
}
