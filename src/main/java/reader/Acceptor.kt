/*
 * Declares a single-method callback that receives one value of type T.
 */
package reader

interface Acceptor<T> {
    fun accept(value: T)
}
