/*
 * Connects to a BLE device through the BleCommunicationManager singleton, then reads the device's
 * configuration and application data, publishing progress as Status values on LiveData.
 * connectDevice starts doConnection in viewModelScope. connect turns the manager's listener
 * callbacks into a suspending Boolean and stores the DeviceConnection. doConnection then sends the
 * two requests one after the other on that connection. The result is still reported as Connected
 * when either read fails, with that field left null.
 */
package net.dormebex.itaevo.ui.device_connection

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import net.dormebex.BleCommunicationManager
import net.dormebex.BleCommunicationManager.ConnectionListener
import net.dormebex.BleCommunicationManager.SendCommandResult
import net.dormebex.ble.BluetoothDeviceWithManufacturerData
import net.dormebex.itaevo.data.PBConfiguration
import net.dormebex.itaevo.data.PowerBoard
import net.dormebex.wdprotocol.CommandAssembler
import net.dormebex.wdprotocol.DeviceConnection

import timber.log.Timber

class BleConnectionViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * This is set synchronously inside connect as soon as the manager returns the connection,
     * before any callback fires. It doubles as the guard against starting a second connection.
     */
    private var deviceConnection: DeviceConnection? = null
    private val _connectionStatusLiveData = MutableLiveData<Status>()

    val connectionStatusLiveData: LiveData<Status> = _connectionStatusLiveData

    fun connectDevice(device: BluetoothDeviceWithManufacturerData) {
        // A popup recreated on rotation keeps this view model and the connection it started
        if (deviceConnection != null) return
        viewModelScope.launch {
            doConnection(device)
        }
    }

    fun disconnectDevice(device: BluetoothDeviceWithManufacturerData) {
        BleCommunicationManager.getInstance().disconnectDevice(device)
    }

    private suspend fun doConnection(device: BluetoothDeviceWithManufacturerData) {
        // postValue is used, so the observer receives each status on the main thread, after this
        // call returns.
        _connectionStatusLiveData.postValue(Status.Connecting)
        val connected = connect(device)
        if (!connected) {
            _connectionStatusLiveData.postValue(Status.ConnectionFailed)
            return
        }
        // The local copy gives the compiler a stable non-null value for the sends below, since the
        // property is mutable.
        val deviceConnection = deviceConnection
        if (deviceConnection == null) {
            Timber.d("[BleConnectionViewModel] null device connection")
            _connectionStatusLiveData.postValue(Status.ConnectionFailed)
            return
        }
        // Conf data is requested first. The app data request below is only sent after this one
        // returns a result, because both run in sequence inside the same coroutine.
        val confDataCommand = CommandAssembler.SrvIdApplication.buildConfDataRequest()
        val confDataResult = BleCommunicationManager.getInstance().sendCommandSuspend(deviceConnection, confDataCommand)
        val confData = when (confDataResult) {
            SendCommandResult.CommandExpired -> {
                Timber.d("[BleConnectionViewModel]Conf data command expired")
                null
            }
            is SendCommandResult.ResponseAvailable -> {
                Timber.d("[BleConnectionViewModel]Conf data response result")
                PBConfiguration.parse(confDataResult.message)
            }
            SendCommandResult.MessageWithoutResponseSent -> {
                null
            }
        }
        val appDataCommand = CommandAssembler.SrvIdApplication.buildAppDataRequest()
        val appDataResult = BleCommunicationManager.getInstance().sendCommandSuspend(deviceConnection, appDataCommand)
        val appData = when (appDataResult) {
            SendCommandResult.CommandExpired -> {
                Timber.d("[BleConnectionViewModel]App data command expired")
                null
            }
            is SendCommandResult.ResponseAvailable -> {
                Timber.d("[BleConnectionViewModel]App data response result")
                PowerBoard.parse(appDataResult.message)
            }
            SendCommandResult.MessageWithoutResponseSent -> {
                Timber.d("[BleConnectionViewModel]No response command result")
                null
            }
        }
        // A null result is only logged. A missing reply and a failed parse both end up here as
        // null.
        if (confData == null) {
            Timber.d("[BleConnectionViewModel]Conf data command parsing failed")
        }

        if (appData == null) {
            Timber.d("[BleConnectionViewModel]App data command parsing failed")
        }
        // Connected is posted even if both confData and appData are null, so the next screen must
        // handle missing data.
        _connectionStatusLiveData.postValue(
            Status.Connected(
                deviceConnection,
                confData,
                appData
            )
        )
    }

    private suspend fun connect(device: BluetoothDeviceWithManufacturerData): Boolean {
        // The coroutine is resumed only by onConnected (true) or onConnectionTimeout (false). A
        // disconnect before either of these leaves it suspended.
        return suspendCoroutine { cont ->
            val listener = object : ConnectionListener() {
                override fun onConnected(deviceConnection: DeviceConnection) {
                    continueWithResult(true)
                }

                override fun onDisconnected(deviceConnection: DeviceConnection, wasConnected: Boolean) {
                }

                override fun onConnectionTimeout(deviceConnection: DeviceConnection) {
                    continueWithResult(false)
                }

                // Each listener runs this once. It resumes the caller, then clears its tracked
                // connections and unregisters itself, so later manager events no longer reach it.
                private fun continueWithResult(value: Boolean) {
                    Timber.d("[BleConnectionViewModel]Conf data response result: %s", value)
                    cont.resume(value)
                    clearDeviceConnections()
                    BleCommunicationManager.getInstance()
                        .removeConnectionListener(this)
                }
            }
            BleCommunicationManager.getInstance().addConnectionListener(listener)
            // The listener is registered before connectDevice is called and is given the new
            // connection right away, so it can match that connection's callbacks.
            deviceConnection = BleCommunicationManager.getInstance().connectDevice(device).also {
                listener.addDeviceConnection(it)
            }
        }
    }

    sealed class Status {
        object ConnectionFailed : Status()
        object Connecting : Status()
        class Connected(
            val deviceConnection: DeviceConnection,
            val confData: PBConfiguration?,
            val appData: PowerBoard?
        ) : Status()
    }

}
