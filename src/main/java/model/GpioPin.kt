/*
 * Maps GPIO pin numbers 3 and 4 to enum constants.
 */
package model

enum class GpioPin(var number: Int) {
    GPIO3(3),       // GPIO3引脚
    GPIO4(4);       // GPIO4引脚

    companion object GpioPinFinder {
        /**
         * Any number other than 3 or 4 yields null.
         */
        fun fromNumber(number: Int): GpioPin? {
            return when (number) {
                3 -> GPIO3
                4 -> GPIO4
                else -> null
            }
        }
    }
}
