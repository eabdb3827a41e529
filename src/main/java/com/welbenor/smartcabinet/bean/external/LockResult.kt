/*
 * Result subclass reporting whether the lock is open; it is false unless set.
 */
package com.welbenor.smartcabinet.bean.external

class LockResult : Result(){
    var open: Boolean = false
}
