package tech.callabex.kata.result

/** Error holding an exception that was thrown instead of a normal result */
data class UncaughtThrown(val uncaught: Throwable) : Err() {
  /**
   * Declared in the body, so equals and hashCode compare only uncaught.
   */
  val msg = "__Uncaught Exception__"
}
