/*
 * Reassembles raw chunks, fed in arrival order, into one Message at a time and reports each
 * finished message to weakly held listeners as either available or invalid. currentMessage
 * collects chunks until its Message returns a result other than NOT_DONE; it is then dropped, so
 * the next chunk starts a new Message. encode builds outgoing messages separately and leaves
 * currentMessage untouched.
 */
package net.dormebex.wdprotocol

import net.dormebex.wdprotocol.models.ChainResult
import net.dormebex.wdprotocol.models.Message
import timber.log.Timber
import java.lang.ref.WeakReference

class Protocol {
    interface Listener {
        fun onMessageAvailable(message: Message)
        fun onInvalidMessageFound(message: Message)
    }

    var currentMessage: Message? = null
    private val _listeners = mutableListOf<WeakReference<Listener>>()
    /**
     * Returns a copy of the listeners that are still reachable, so callbacks iterate over a
     * snapshot; cleared references are not removed from _listeners.
     */
    private val listeners: List<Listener>
        get() {
            val refs = mutableListOf<Listener>()
            _listeners.forEach {
                val ref = it.get()
                if (ref != null) {
                    refs.add(ref)
                }
            }

            return refs.toList()
        }

    fun addListener(listener: Listener) {
        _listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: Listener) {
        _listeners.removeAll { it.get() == listener }
    }

    fun addRawChunkPayload(rawData: ByteArray) {
        if (currentMessage == null) {
            currentMessage = Message()
        }

        // A FAILED result, or any invalid packet in an otherwise finished message, goes to
        // onInvalidMessageFound. clearStatus runs only after the callbacks, so listeners can still
        // reach the message through currentMessage.
        when (val addMessageDataRes = currentMessage!!.addRawChunkPayload(rawData)) {
            ChainResult.NOT_DONE -> { }
            else -> if (addMessageDataRes == ChainResult.FAILED || currentMessage!!.hasInvalidPackets()) {
                Timber.d("Invalid message found with packetDecodeResult ${addMessageDataRes} and invalid packets ${currentMessage!!.hasInvalidPackets()}")
                listeners.forEach { it.onInvalidMessageFound(currentMessage!!) }
                clearStatus()
            } else {
                listeners.forEach { it.onMessageAvailable(currentMessage!!) }
                clearStatus()
            }
        }
    }

    private fun clearStatus() {
        currentMessage = null
    }

    companion object {
        fun encode(data: ByteArray, dst: Byte, srv: Byte, opc: Byte): Message {
            val message = Message()
            message.encode(data, dst, srv, opc)
            return message
        }
    }
}
