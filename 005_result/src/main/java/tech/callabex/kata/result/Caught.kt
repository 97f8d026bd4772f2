/*
 * Failed outcome holding the Throwable; Nothing lets it fit any CatchRes<T>.
 */
package tech.callabex.kata.result

data class Caught(val thrown: Throwable) : CatchRes<Nothing>()
