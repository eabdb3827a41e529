/*
 * Callbacks for reader connection changes, for each recognized RFID label, and for the full label
 * list when an inventory ends.
 */
package com.welbenor.smartcabinet.listener.external

import com.welbenor.smartcabinet.bean.external.LabelSimpleBean

interface IReaderListener{
    fun onReaderConnected()

    fun onReaderDisConnected(msg: String)

    fun onRfidRecognized(label: LabelSimpleBean)

    fun onInventoryDown(result: MutableList<LabelSimpleBean>)
}
