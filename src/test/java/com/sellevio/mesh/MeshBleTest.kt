/*
 * Runs MeshBle under Robolectric with both callbacks recording into lists, then drives the shadow
 * Bluetooth stack through each path: adapter state, start-up, the client handshake, an incoming
 * central, and stop. counts keeps every reported link count in order, so listOf(1, 0) checks both
 * the rise and the fall. The private server field is read by reflection because MeshBle does not
 * expose it.
 */
package com.sellevio.mesh

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.IBluetoothGatt
import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MeshBleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val payloads = mutableListOf<ByteArray>()
    private val counts = mutableListOf<Int>()
    /**
     * JUnit makes a new test-class instance for each test method, so every test gets a fresh
     * MeshBle and empty lists.
     */
    private val ble = MeshBle(context, { payloads += it }, { counts += it })

    /**
     * Valid only after start(); before that the field is null.
     */
    private fun server(): BluetoothGattServer = ReflectionHelpers.getField(ble, "server")

    @Test
    fun bluetoothOffIsUnsupported() {
        // isSupported reads the adapter state on every call, so switching the adapter flips the
        // result.
        shadowOf(adapter).setEnabled(false)
        assertFalse(ble.isSupported())
        shadowOf(adapter).setEnabled(true)
        assertTrue(ble.isSupported())
    }

    @Test
    fun startServesAdvertisesAndScans() {
        ble.start()
        val ch = server().getService(MeshBle.SERVICE_UUID).getCharacteristic(MeshBle.CHAR_UUID)
        // Server links depend on this notify property.
        assertTrue(ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
        assertTrue(ch.getDescriptor(MeshBle.CCC_UUID) != null)
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        assertEquals(1, advertiser.advertisementRequestCount)
        assertEquals(listOf(ParcelUuid(MeshBle.SERVICE_UUID)), advertiser.lastAdvertisingData.serviceUuids)
        // A single registered scan callback shows that start() scanned exactly once.
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }

    @Test
    fun scannedPeerIsALinkOnceItsServiceIsFound() {
        val other = scannedPeer(adapter, "00:11:22:33:44:00")
        val device = scannedPeer(adapter, "00:11:22:33:44:01")
        ble.start()
        // After start(), each scanned device has exactly one client connection, opened from its
        // scan result.
        val otherGatt = shadowOf(other).bluetoothGatts.single()
        // This peer offers no discoverable service, so its handshake stops at discovery and counts
        // stays empty.
        shadowOf(otherGatt).notifyConnection(other.address)
        assertEquals(emptyList<Int>(), counts)

        val gatt = shadowOf(device).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(peerService())
        shadowOf(gatt).notifyConnection(device.address)
        // Reaching [1] shows the whole MTU, discovery and descriptor-write chain completed for the
        // peer that has the service.
        assertEquals(listOf(1), counts)

        val ch = gatt.getService(MeshBle.SERVICE_UUID).getCharacteristic(MeshBle.CHAR_UUID)
        // Calls the callback form with an explicit value, the one used from API 33 on.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, ch, byteArrayOf(7))
        assertArrayEquals(byteArrayOf(7), payloads.single())

        ble.send(byteArrayOf(1, 2))
        // A client link sends by writing the characteristic, so the bytes show up as the gatt's
        // latest write.
        assertArrayEquals(byteArrayOf(1, 2), shadowOf(gatt).latestWrittenBytes)
        shadowOf(gatt).notifyDisconnection(device.address)
        // The disconnect goes through unlink and reports 0 after the 1.
        assertEquals(listOf(1, 0), counts)
    }

    @Test
    fun centralThatConnectsIsALink() {
        ble.start()
        // The mock receives the server's notifications so verify can inspect them.
        val gattService = mock(IBluetoothGatt::class.java)
        // The framework's server hands notifications to this service once it is registered.
        ReflectionHelpers.setField(server(), "mService", gattService)
        ReflectionHelpers.setField(server(), "mServerIf", 1)
        val central = adapter.getRemoteDevice("00:11:22:33:44:02")
        // A central counts as a link as soon as it connects, with no handshake.
        shadowOf(server()).notifyConnection(central)
        assertEquals(listOf(1), counts)

        val ch = server().getService(MeshBle.SERVICE_UUID).getCharacteristic(MeshBle.CHAR_UUID)
        // responseNeeded is true, so the written bytes come back as the single response.
        shadowOf(server()).notifyOnCharacteristicWriteRequest(central, 5, ch, false, true, 0, byteArrayOf(3))
        assertArrayEquals(byteArrayOf(3), payloads.single())
        assertArrayEquals(byteArrayOf(3), shadowOf(server()).responses.single())

        ble.send(byteArrayOf(4))
        // confirm false matches the notify call in send(), and the address shows that the server
        // link targets this central.
        verify(gattService).sendNotification(anyInt(), eq(central.address), anyInt(), eq(false), eq(byteArrayOf(4)), any())
        // The same address found by the scan is not connected a second time.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(0, ScanResult(central, advertising(), -50, 0))
        // No client connection is opened, because the address already holds a server link.
        assertTrue(shadowOf(central).bluetoothGatts.isEmpty())
        shadowOf(server()).notifyDisconnection(central)
        assertEquals(listOf(1, 0), counts)
    }

    @Test
    fun stopDropsEveryLink() {
        ble.start()
        val server = server()
        // Leaves one server link open before stop().
        shadowOf(server).notifyConnection(adapter.getRemoteDevice("00:11:22:33:44:03"))
        ble.stop()
        // stop() reports 0 exactly once, after the earlier 1.
        assertEquals(listOf(1, 0), counts)
        assertEquals(0, ble.linkCount())
        assertTrue(shadowOf(server).isClosed)
        // The scan callback is gone, so stop() really ended scanning.
        assertEquals(0, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }
}
