/*
 * Handler extensions that first remove pending messages with the same what, also matched on obj in
 * the keyed and immediate variants, and then post the new one. Repeated calls therefore replace a
 * queued message rather than adding another copy.
 */
package logging

import android.os.Handler
import android.os.Message

fun Handler.replaceEmptyMessageDelayed(what: Int, delay: Long) {
  this.removeMessages(what)
  this.sendEmptyMessageDelayed(what, delay)
}

fun Handler.replaceEmptyMessage(what: Int) {
  this.removeMessages(what)
  this.sendEmptyMessage(what)
}

fun Handler.replaceMessageDelayed(msg: Message, delay: Long) {
  this.removeMessages(msg.what)
  this.sendMessageDelayed(msg, delay)
}

fun Handler.replaceMessageDelayedKeyed(msg: Message, delay: Long) {
  this.removeMessages(msg.what, msg.obj)
  this.sendMessageDelayed(msg, delay)
}

fun Handler.replaceMessage(msg: Message) {
  this.removeMessages(msg.what, msg.obj)
  this.sendMessage(msg)
}
