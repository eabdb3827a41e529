/*
 * Lists the reader and device kinds a reader or message can be bound to.
 */
package reader

enum class ReaderType {
    AH_ASCALL, BLE_LOCK, HL_LOCK, KP_500,
    KP_RD, KR_156, KR_600, KR_840,
    KR_890, RY_LOCK, SENSOR485;
}
