/*
 * Two target constants; fromValue decodes 0x01 as B and every other byte as A.
 */
package model

enum class Target(var target: Byte) {
    A(0x00),
    B(0x01);

    companion object TargetFinder {
        fun fromValue(target: Byte): Target {
            return if (target == B.target) B else A
        }
    }
}
