/*
 * Result subclass holding the inventory and in-stock reader power levels, both zero by default.
 */
package com.welbenor.smartcabinet.bean.external

class PowerResult:Result(){
    var inventoryPower = 0
    var inStockPower = 0
}
