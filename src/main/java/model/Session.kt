/*
 * Four session constants whose byte CustomInventoryParam sends in inventory commands.
 */
package model

enum class Session(var session: Byte) {
    S0(0x00),
    S1(0x01),
    S2(0x02),
    S3(0x03)
}
