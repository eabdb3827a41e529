/*
 * Callbacks for the TH sensor connecting, and for it disconnecting with a message.
 */
package com.welbenor.smartcabinet.listener.external

/**
 *fileName:ITHSensorListener
 */
interface ITHSensorListener {
    fun onTHSensorConnected()

    fun onTHSensorDisConnected(msg: String)
}
