/*
 * Manages a single GATT connection to the remote device and reports its lifecycle to BleListener
 * objects. connect opens or reconnects the shared bluetoothGatt and registers an adapter-state
 * receiver. The GATT callback then drives a chain: a successful connected state starts service
 * discovery, successful discovery subscribes to CRT_UNACK_DATA_UUID, and a successful descriptor
 * write with an enable value reports onConnected. A disconnect, the adapter turning off and close
 * all report onDisconnected. Characteristic changes are forwarded to every listener, and
 * writeCharacteristic retries writes that fail to start.
 */
package net.dormebex.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.tallevio.kotlin.utils.toStringHexValues
import kotlinx.coroutines.delay
import timber.log.Timber
import java.util.ArrayList
import java.util.UUID

class BleManager(private val context: Context, private val bluetoothManager: BluetoothManager) {

    companion object {
        /**
         * At most 4 write attempts are made. The 25 ms wait follows every failed attempt, the last
         * one included, so a write that never starts costs about 4 × 25 = 100 ms.
         */
        private const val CHUNK_WRITE_NOT_STARTED_MAX_RETRIES = 4
        private const val CHUNK_WRITE_NOT_STARTED_RETRY_DELAY_MS = 25L
    }

    interface BleListener {
        fun onConnected()
        fun onDisconnected()
        fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic)
    }

    /**
     * Kept between connects so that connect() can reuse it; only close() clears it, after which
     * the next connect() opens a new GATT client.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    private var listeners: MutableList<BleListener> = ArrayList()
    /**
     * Registration is tracked because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private var receiverRegistered = false

    private val bleStateChangedBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                if (it.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    // The default of -1 matches no adapter state, so an intent without the extra
                    // is ignored, and states other than STATE_OFF are ignored too.
                    val state: Int = it.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    if (state == BluetoothAdapter.STATE_OFF) {
                        Timber.v("${bluetoothGatt?.device?.address} BluetoothAdapter is OFF")
                        // Only the listeners are told; bluetoothGatt and the receiver stay in
                        // place until close().
                        onDisconnected()
                    }
                }
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            Timber.v("${gatt.device.address} Connection state changed to $newState, status $status")

            // GATT_SUCCESS and STATE_CONNECTED = connection successful
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connectionDone(gatt)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            // A failed discovery ends the chain here: no subscription is made, and listeners never
            // receive onConnected.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onServicesDiscovered()
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            // A null descriptor or a failed write also stops the chain before onConnected.
            if (descriptor == null || status != BluetoothGatt.GATT_SUCCESS) {
                return
            }
            if (descriptor.characteristic.service.uuid == Ble.RemoteDevice.SERVICE_UUID) {
                if (descriptor.characteristic.uuid == Ble.RemoteDevice.Characteristics.CRT_UNACK_DATA_UUID) {
                    // Only an enable value counts, so writing DISABLE_NOTIFICATION_VALUE through
                    // subscribeNotification(..., false) completes without any listener callback.
                    if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                            || descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        onRegistrationDone()
                    }
                }
            }

        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)
            this@BleManager.onCharacteristicChanged(gatt, characteristic)
        }
    }

    fun addListener(listener: BleListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: BleListener) {
        listeners.remove(listener)
    }

    /**
     * Each call registers the adapter-state receiver. It then either opens a new GATT client
     * (autoConnect false, LE transport) or asks the existing client to reconnect, in which case
     * the device reconnected is that client's own and mac is used only for getRemoteDevice.
     * Completion arrives through gattCallback.
     */
    fun connect(mac: String): BluetoothGatt? {
        // close() unregisters this receiver only if a connect() registered it, so close() may
        // come first.
        context.registerReceiver(bleStateChangedBroadcastReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        receiverRegistered = true
        // getRemoteDevice throws IllegalArgumentException when mac is not a valid address.
        val device: BluetoothDevice = bluetoothManager.adapter.getRemoteDevice(mac)
        if (bluetoothGatt == null) {
            bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } else {
            val success = bluetoothGatt!!.connect()
            if (success) {
                Timber.v("${bluetoothGatt!!.device.address} Reconnecting to an previously connected device: success")
            } else {
                Timber.v("${bluetoothGatt!!.device.address} Reconnecting to an previously connected device: failure")
            }
        }
        return bluetoothGatt
    }

    /**
     * Releases the GATT client and unregisters the receiver only if connect() registered it. It
     * reports onDisconnected even when nothing was connected.
     */
    fun close() {
        bluetoothGatt?.close()
        bluetoothGatt = null
        if (receiverRegistered) context.unregisterReceiver(bleStateChangedBroadcastReceiver)
        receiverRegistered = false
        onDisconnected()
    }

    /**
     * Needs an open bluetoothGatt, because the !! dereferences throw otherwise, and does nothing
     * when the service or characteristic is missing. It sets the local notification flag and then
     * queues the descriptor write, whose result arrives in onDescriptorWrite.
     */
    fun subscribeNotification(serviceUUID: UUID, characteristicUUID: UUID, activate: Boolean) {
        val gattService = bluetoothGatt!!.getService(serviceUUID)
        gattService?.let {
            val gattCharacteristic = it.getCharacteristic(characteristicUUID)
            gattCharacteristic?.let { mGattCharacteristic ->
                gattCharacteristic.writeType = WRITE_TYPE_NO_RESPONSE
                bluetoothGatt!!.setCharacteristicNotification(gattCharacteristic, activate)
                val descriptor: BluetoothGattDescriptor = gattCharacteristic.getDescriptor(Ble.Const.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID)
                descriptor.value = if (activate) Ble.Const.GATT_SUBSCRIBE_VALUE else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                if (bluetoothGatt!!.writeDescriptor(descriptor)) {
                    Timber.v("${bluetoothGatt!!.device.address} Subscribe  started")
                } else {
                    Timber.v("${bluetoothGatt!!.device.address} Subscribe not started")
                }
            }
        }
    }

    /**
     * Returns without writing when there is no GATT client, service or characteristic. A true
     * result only means the write was queued; with WRITE_TYPE_NO_RESPONSE no acknowledgement
     * follows.
     */
    suspend fun writeCharacteristic(serviceUUID: UUID, characteristicUUID: UUID, dataToWrite: ByteArray) {
        bluetoothGatt?.let { mBluetoothGatt ->
            val gattService = mBluetoothGatt.getService(serviceUUID)
            gattService?.let {
                val gattCharacteristic = it.getCharacteristic(characteristicUUID)
                gattCharacteristic?.let { mGattCharacteristic ->
                    var success: Boolean
                    var tries = 0
                    do {
                        // The value and write type are set again on every attempt, so each retry
                        // sends the same bytes.
                        mGattCharacteristic.value = dataToWrite
                        mGattCharacteristic.writeType = WRITE_TYPE_NO_RESPONSE
                        success = mBluetoothGatt.writeCharacteristic(mGattCharacteristic)
                        tries++

                        if (success) {
                            Timber.v("${mBluetoothGatt.device.address} Write started - ${dataToWrite.toStringHexValues()}")
                        } else {
                            Timber.v("${mBluetoothGatt.device.address} Write not started - ${dataToWrite.toStringHexValues()}, waiting ${CHUNK_WRITE_NOT_STARTED_RETRY_DELAY_MS}ms before retry")
                            delay(CHUNK_WRITE_NOT_STARTED_RETRY_DELAY_MS)
                        }
                    } while (!success && tries < CHUNK_WRITE_NOT_STARTED_MAX_RETRIES)

                    if (!success) {
                        Timber.v("${mBluetoothGatt.device.address} Write not started - ${dataToWrite.toStringHexValues()}, max retries reached")
                    }
                }
            }
        }
    }

    private fun connectionDone(gatt: BluetoothGatt) {
        startServicesDiscovery(gatt)
    }

    /**
     * Reached from the adapter-off receiver, a STATE_DISCONNECTED callback and close(). None of
     * these checks whether listeners were already told, so one disconnect can produce several
     * onDisconnected calls.
     */
    private fun onDisconnected() {
        listeners.forEach {
            it.onDisconnected()
        }
    }

    private fun startServicesDiscovery(gatt: BluetoothGatt) {
        gatt.discoverServices()
    }

    private fun onServicesDiscovered() {
        registerForNotifications()
    }

    private fun registerForNotifications() {
        subscribeNotification(Ble.RemoteDevice.SERVICE_UUID, Ble.RemoteDevice.Characteristics.CRT_UNACK_DATA_UUID, true)
    }

    /**
     * This is the last link of the chain from connect through service discovery and subscription
     * to the descriptor write; listeners learn of the connection only here.
     */
    private fun onRegistrationDone() {
        onConnectionDone()
    }

    private fun onConnectionDone() {
        listeners.forEach {
            it.onConnected()
        }
    }

    private fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        listeners.forEach {
            it.onCharacteristicChanged(characteristic)
        }
    }
}
