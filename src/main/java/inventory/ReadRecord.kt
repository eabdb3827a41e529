/*
 * Holds antNumber, rssi and readNumber as mutable integers, with no behaviour.
 */
package inventory

class ReadRecord(var antNumber: Int, var rssi: Int, var readNumber: Int)
