/*
 * Repeats a select from the same builder until it yields anything other than true.
 */
package app.select

import app.text.BuilderMarker

@BuilderMarker
suspend inline fun whileSelect(crossinline builder: SelectBuilder<Boolean>.() -> Unit) {
    while (select { builder(this) } == true) { /* retry */ }
}
