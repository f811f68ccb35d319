/*
 * Keeps Bluetooth LE links to nearby phones that offer the same mesh service and carries raw
 * frames over them. start() publishes the GATT service, advertises it and scans for it. A scan hit
 * opens a client connection that goes through an MTU request, then service discovery, then a write
 * to the CCC descriptor, and only a successful descriptor write records the link. A central that
 * connects to our server is recorded at once. Both roles share the links map, keyed by address, so
 * send() reaches each peer once; every change in its size goes to onLinksChanged, and incoming
 * frames from either role go to onPayload.
 */
package com.sellevio.mesh

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Bluetooth LE links for the mesh. Every phone is both a GATT server (peripheral) and a client
 * (central) of one service with one characteristic: a client writes frames to it, a server
 * notifies them. One link per remote address, whichever side connected. It uses the GATT calls
 * that work on every API level, deprecated from 33 on.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class MeshBle(
    private val context: Context,
    private val onPayload: (ByteArray) -> Unit,
    private val onLinksChanged: (Int) -> Unit,
) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("5e11e710-0000-4d65-7368-000000000001")
        val CHAR_UUID: UUID = UUID.fromString("5e11e710-0000-4d65-7368-000000000002")
        val CCC_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Requested as soon as a client connects. Discovery then starts whatever MTU the stack
         * grants and whatever status it reports.
         */
        private const val MTU = 185
    }

    /** A client link has the remote gatt and its characteristic; a server link our own. */
    private class Link(val gatt: BluetoothGatt?, val device: BluetoothDevice, val ch: BluetoothGattCharacteristic)

    private val manager = context.getSystemService(BluetoothManager::class.java)
    /**
     * One entry per remote address, holding either a client or a server link. putIfAbsent in
     * link() makes the first side to register win.
     */
    private val links = ConcurrentHashMap<String, Link>()
    /**
     * Client connections opened from scan results, held from connectGatt until they disconnect.
     * Because of this, a repeat scan hit for the same address opens nothing new while the
     * handshake is still running.
     */
    private val gatts = ConcurrentHashMap<String, BluetoothGatt>()
    @Volatile private var server: BluetoothGattServer? = null
    /**
     * The one characteristic shared by every server link. A server connection event that arrives
     * while this is null is ignored.
     */
    @Volatile private var serverChar: BluetoothGattCharacteristic? = null

    /**
     * True only when an adapter exists and is switched on.
     */
    fun isSupported(): Boolean = manager?.adapter?.isEnabled == true

    fun linkCount(): Int = links.size

    fun start() {
        // Without an adapter nothing starts. A missing advertiser or scanner only skips that role.
        // The service is fully built before addService, so the characteristic is registered with
        // its CCC descriptor.
        val adapter = manager?.adapter ?: return
        val ch = BluetoothGattCharacteristic(
            CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        // Clients write this descriptor to turn notifications on, and onDescriptorWriteRequest
        // answers them.
        ch.addDescriptor(BluetoothGattDescriptor(
            CCC_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(ch)
        serverChar = ch
        server = manager.openGattServer(context, serverCallback)?.also { it.addService(service) }

        val uuid = ParcelUuid(SERVICE_UUID)
        // Connectable, so a central that matches the scan filter can connect to our server.
        adapter.bluetoothLeAdvertiser?.startAdvertising(
            AdvertiseSettings.Builder().setConnectable(true).build(),
            AdvertiseData.Builder().addServiceUuid(uuid).build(),
            advertiseCallback,
        )
        // The filter lets only results that advertise our service UUID reach scanCallback.
        adapter.bluetoothLeScanner?.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(uuid).build()),
            ScanSettings.Builder().build(),
            scanCallback,
        )
    }

    fun stop() {
        // Scanning stops before the client connections are closed, so no new scan result opens a
        // connection in the middle of tearing down.
        manager?.adapter?.let { a ->
            a.bluetoothLeScanner?.stopScan(scanCallback)
            a.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        }
        gatts.values.forEach { it.close() }
        gatts.clear()
        server?.close()
        server = null
        // Links are cleared in one step and reported as 0 once. Calling stop on an instance with
        // no links reports nothing.
        if (links.isNotEmpty()) {
            links.clear()
            onLinksChanged(0)
        }
    }

    /** Writes to each peripheral that we connected and notifies each central connected to us. */
    @Synchronized
    fun send(bytes: ByteArray) {
        // The characteristic's value is set first because both the deprecated writeCharacteristic
        // and notifyCharacteristicChanged send the characteristic's current value. @Synchronized
        // keeps two sends from interleaving these set-then-send pairs. Client links write without
        // response; server links notify with confirm false.
        for (l in links.values) {
            l.ch.value = bytes
            if (l.gatt != null) {
                l.ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                l.gatt.writeCharacteristic(l.ch)
            } else {
                server?.notifyCharacteristicChanged(l.device, l.ch, false)
            }
        }
    }

    private fun link(address: String, l: Link) {
        // Only the first link for an address is kept and reported. When both phones connect to
        // each other, the later link is dropped and the count rises once.
        if (links.putIfAbsent(address, l) == null) onLinksChanged(linkCount())
    }

    // Removes the link to address only when it is the one made through gatt (null: the server's).
    private fun unlink(address: String, gatt: BluetoothGatt?) {
        val l = links[address] ?: return
        // The identity check stops the losing side's disconnect from removing the winner. For
        // example, if a server link is stored and a client gatt to the same address then
        // disconnects, l.gatt is null rather than that gatt, so the server link stays.
        if (l.gatt === gatt && links.remove(address, l)) onLinksChanged(linkCount())
    }

    /**
     * It has no overrides, so the result of startAdvertising is not observed. The same object is
     * passed to stopAdvertising.
     */
    private val advertiseCallback = object : AdvertiseCallback() {}

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // Skips any address that already has a link or a pending client connection. With
            // autoConnect false, connectGatt makes a direct attempt.
            if (links.containsKey(device.address) || gatts.containsKey(device.address)) return
            device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                ?.let { gatts[device.address] = it }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Each step of the client handshake starts from the callback of the step before
                // it: MTU, then discovery, then the descriptor write.
                gatt.requestMtu(MTU)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The two-argument remove drops the entry only if it still holds this gatt.
                gatts.remove(gatt.device.address, gatt)
                gatt.close()
                unlink(gatt.device.address, gatt)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A peer that lacks the service or the CCC descriptor stays connected but never
            // becomes a link.
            val ch = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHAR_UUID) ?: return
            val ccc = ch.getDescriptor(CCC_UUID) ?: return
            // This enables local delivery of notifications; the descriptor write then asks the
            // peer's server to send them.
            gatt.setCharacteristicNotification(ch, true)
            ccc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(ccc)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // A client link is recorded only after the peer acknowledges the CCC write, so every
            // client link in the map has notifications enabled.
            if (status == BluetoothGatt.GATT_SUCCESS && descriptor.uuid == CCC_UUID) {
                link(gatt.device.address, Link(gatt, gatt.device, descriptor.characteristic))
            }
        }

        // The form with an explicit value, delivered from API 33 on.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            onPayload(value)
        }

        // Before API 33 only this form is called.
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            onPayload(characteristic.value)
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // A server event that arrives before start() sets serverChar is dropped.
            val ch = serverChar ?: return
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A central becomes a link as soon as it connects, without waiting for it to
                // enable notifications.
                link(device.address, Link(null, device, ch))
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Passing null as the gatt means only a server link for this address can be
                // removed.
                unlink(device.address, null)
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            // When a response is requested, the written value is echoed back in it. The frame goes
            // to onPayload either way.
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            onPayload(value)
        }

        // A client enabling notifications writes the CCC descriptor; it waits for this response.
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            // The descriptor value is not stored; send() notifies every connected central whatever
            // it wrote.
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }
    }
}
