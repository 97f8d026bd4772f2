/*
 * Exception for konfig failures. The companion turns an Err into one by joining its messages with
 * the platform line separator, and it keeps the Err's cause when there is one.
 */
package tech.callabex.kata.konfig

import tech.callabex.kata.result.Err
import tech.callabex.kata.result.parts

class KataKonfException: Exception {
  constructor(): super()
  constructor(message: String): super(message)
  constructor(message: String, cause: Throwable): super(message, cause)
  constructor(cause: Throwable): super(cause)

  companion object {
    operator fun invoke(err: Err): KataKonfException {
      val (messages, cause) = err.parts
      val message = messages.joinToString(separator = System.lineSeparator())
      return cause?.let { KataKonfException(message, it) } ?: KataKonfException(message)
    }
  }
}
