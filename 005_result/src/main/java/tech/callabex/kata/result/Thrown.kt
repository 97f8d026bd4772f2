/*
 * Holds an error that comes from a caught throwable, together with its message.
 */
package tech.callabex.kata.result

data class Thrown @PublishedApi internal constructor(val thrown: Throwable, val msg: String) : Err()
