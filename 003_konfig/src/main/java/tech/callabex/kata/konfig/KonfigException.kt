/*
 * Configuration exception that can also be built from an Err result.
 */
package tech.callabex.kata.konfig

import tech.callabex.kata.result.Err
import tech.callabex.kata.result.parts

class KonfigException : Exception {
  constructor() : super()

  constructor(message: String) : super(message)

  constructor(message: String, cause: Throwable) : super(message, cause)

  constructor(cause: Throwable) : super(cause)

  companion object {
    // Joins the Err's messages with the line separator and passes the cause only when it is
    // non-null.
    operator fun invoke(err: Err): KonfigException {
      val (messages, cause) = err.parts
      val message = messages.joinToString(System.lineSeparator())
      return if (cause == null) KonfigException(message)
      else KonfigException(message, cause)
    }
  }
}
