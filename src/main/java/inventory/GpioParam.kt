/*
 * Holds a GPIO pin and level, defaulting to GPIO3 and false.
 */
package inventory

import model.GpioPin
import reader.CommandResult

class GpioParam : CommandResult() {
    var gpioPin: GpioPin = GpioPin.GPIO3
    var high: Boolean = false
}
