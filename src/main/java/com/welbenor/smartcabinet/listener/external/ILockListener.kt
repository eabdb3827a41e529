/*
 * Callbacks for the lock connecting, and for it disconnecting with a message.
 */
package com.welbenor.smartcabinet.listener.external

interface ILockListener {
    fun onLockConnected()

    fun onLockDisConnected(msg: String)
}
